package com.miretro.cambridgeconnect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.miretro.cambridgeconnect.SMApplication;

/**
 * The launcher: shows the tutorial on the first launch, which then opens the main screen, and
 * otherwise opens the main screen for the kind of device at once.
 */
public class SMLaunchActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SMApplication application = SMApplication.getInstance();

		Intent intent;
		// Defaults to true, so the first launch, before the preference is set false, shows the
		// tutorial.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_tutorial_on_launch", true))
		{
			intent = new Intent(this, TutorialViewPagerActivity.class);
			intent.putExtra("FINISH_WITH_ACTIVITY_LAUNCH", true);
		}
		else
			intent = new Intent(this, application.isTablet() ? MainControllerActivityLandscape.class : MainControllerActivityPortrait.class);
		startActivity(intent);

		// The application relaunches this screen with a cleared task only after a crash, so the
		// crash report is offered over the main screen.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			application.launchCrashHandlerActivity();

		// Finished at once, so the launcher never stays in the back stack.
		finish();
	}
}
