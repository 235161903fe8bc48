package com.miretro.cambridgeconnect.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.fragments.SMAzurPreferenceFragment;
import com.miretro.cambridgeconnect.objects.Global;
import com.velrevo.platinum.SMUPnPDevice;

/**
 * Base of the app's screens: inflates the subclass layout, which holds a toolbar with the id
 * toolbar, and offers the actions that menus, drawer and fragments share.
 */
public abstract class SMBaseActivity extends AppCompatActivity
{
	protected Toolbar toolbar;
	protected ActionBar actionBar;

	/**
	 * Read in onCreate, before any view is looked up.
	 */
	protected abstract int getLayoutResource();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());

		// A layout without this toolbar keeps the theme's action bar, if any, so actionBar can be
		// null.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Volume keys go to the connected player when it takes them; other keys go to the system.
		return SMApplication.getInstance().dispatchKeyEventController(event, getSupportFragmentManager()) || super.dispatchKeyEvent(event);
	}

	/**
	 * Opens the settings over the whole content view, once: a second call while they are shown
	 * does nothing.
	 */
	public void openSettings()
	{
		if (getSupportFragmentManager().findFragmentByTag(SMAzurPreferenceFragment.FRAGMENT_TAG) != null)
			return;

		SMAzurPreferenceFragment fragment = new SMAzurPreferenceFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, SMAzurPreferenceFragment.FRAGMENT_TAG)
				.addToBackStack(SMAzurPreferenceFragment.FRAGMENT_TAG)
				.commit();
		// Runs the commit now, so the fragment's view exists for the background set below.
		getSupportFragmentManager().executePendingTransactions();

		// The preference list is transparent, so it gets the window's background over the screen below.
		TypedValue background = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		if (fragment.getView() != null)
			fragment.getView().setBackgroundColor(background.data);
		if (actionBar != null) {
			// The screen gets its own title back when the settings leave the back stack.
			final CharSequence title = actionBar.getTitle();
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// Other back stack changes leave the listener in place until the settings
					// fragment itself is gone.
					if (getSupportFragmentManager().findFragmentByTag(SMAzurPreferenceFragment.FRAGMENT_TAG) == null) {
						actionBar.setTitle(title);
						// Removed after the first restore, so the title is put back only once.
						getSupportFragmentManager().removeOnBackStackChangedListener(this);
					}
				}
			});
			// Set after the old title was captured above.
			actionBar.setTitle(SMAzurPreferenceFragment.FRAGMENT_TITLE);
		}
	}

	/**
	 * Help and feedback both go to customer support by e-mail, through the system's chooser, under
	 * a subject that the flag picks.
	 */
	public void openCustomerSupport(boolean feedback)
	{
		String subject = getString(feedback ? R.string.feedback : R.string.help);
		// ACTION_SENDTO with a mailto URI lets only e-mail apps answer.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Global.CUSTOMER_SUPPORT_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + subject);
		startActivity(Intent.createChooser(intent, subject));
	}

	public void doExit()
	{
		// The service is stopped before every activity of the task is finished.
		SMApplication.getInstance().stopCCService(this);
		finishAffinity();
	}

	public void invokeVolumeControl()
	{
		SMUPnPDevice current = SMApplication.getInstance().getCurrentDevice();
		// Without a connected player a dialog explains it instead of a volume control.
		if (current == null)
			SMApplication.getInstance().displayNoConnectionToDeviceDialog(this);
		else
			SMApplication.getInstance().showVolumeDialog(current, getSupportFragmentManager());
	}
}
