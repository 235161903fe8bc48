/*
 * Runs a five-page tutorial: TutorialFragment pages in a ViewPager with a zoom-out transition, a
 * row of dot indicators and a finish button shown only on the last page. The first indicator comes
 * from the layout and the other four are built in code, so each indicator's list index matches its
 * page position. The finish button, the close text and the back key all go through
 * launchMainActivityAndClose. That method turns off the show_tutorial_on_launch preference, starts
 * the tablet or phone main activity if the launching intent asked for it, and finishes.
 */
package com.miretro.cambridgeconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.fragments.TutorialFragment;

import java.util.ArrayList;
import java.util.List;

public class TutorialViewPagerActivity extends FragmentActivity
{
	/**
	 * Drives the page count, the number of indicators and the last-page check together.
	 */
	public final int NUM_OF_FRAGMENTS = 5;
	private final List<ImageView> indicatorsList;
	private boolean launchMainActivity;
	public TutorialViewPagerActivity()
	{
		// Created empty here and filled in onCreate, first from the layout, then by
		// setupIndicators.
		indicatorsList = new ArrayList<>(NUM_OF_FRAGMENTS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_viewpager_frame);

		// Defaults to false, so a tutorial opened without this extra simply closes when dismissed.
		launchMainActivity = getIntent().getBooleanExtra("FINISH_WITH_ACTIVITY_LAUNCH", false);

		//start with the first indicator already set up
		indicatorsList.add((ImageView) findViewById(R.id.viewpager_indicator));

		// Must run after the layout indicator is added, so that the layout view sits at index 0
		// and the new views take indices 1 to 4.
		setupIndicators();

		final Button closeButton = (Button) findViewById(R.id.viewpager_finish_button);
		// Stays hidden until onPageSelected reports the last page.
		closeButton.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchMainActivityAndClose();
			}
		});

		//the close text TextView closes the tutorial as well
		TextView closeTextView = (TextView) findViewById(R.id.viewpager_close);
		closeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchMainActivityAndClose();
			}
		});

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Repaints every indicator so only the one at the selected page index shows as
				// selected.
				for (int i = 0; i < NUM_OF_FRAGMENTS; i++)
				{
					ImageView imageView = indicatorsList.get(i);

					if (i == position)
					{
						imageView.setImageResource(R.drawable.ic_indicator_selected);
					}
					else
					{
						imageView.setImageResource(R.drawable.ic_indicator_unselected);
					}

					// With five pages, only position 4 satisfies 4 + 1 == 5, so the button shows
					// on the last page and hides again when the user swipes back.
					if (position + 1 == NUM_OF_FRAGMENTS)
					{
						closeButton.setVisibility(View.VISIBLE);
					}
					else
					{
						closeButton.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back behaves exactly like the close controls, so it also clears the tutorial preference
		// and may launch the main activity.
		launchMainActivityAndClose();
	}

	/**
	 * Sets up the indicator display
	 */
	private void setupIndicators()
	{
		// Looks up the unselected drawable by name at runtime; getIdentifier returns 0 if no such
		// resource exists.
		int unselectedId = getResources().getIdentifier("ic_indicator_unselected", "drawable", getPackageName());

		final LinearLayout indicatorContainer = (LinearLayout) findViewById(R.id.viewpager_indicator_container);

		// Starts at 1 because index 0 is the layout's own indicator, so it adds NUM_OF_FRAGMENTS -
		// 1 new views.
		for (int i = 1; i < NUM_OF_FRAGMENTS; i++)
		{
			ImageView indicator = getNewIndicator();
			indicator.setImageResource(unselectedId);

			indicatorContainer.addView(indicator);

			indicatorsList.add(indicator);
		}
	}

	private ImageView getNewIndicator()
	{
		// Each indicator is 10dp wide with a 5dp right margin, both converted to pixels for the
		// current screen.
		LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(TutorialViewPagerActivity.convertDpToPixel(10, this), LinearLayout.LayoutParams.WRAP_CONTENT);
		indicatorLayoutParams.setMargins(0, 0, TutorialViewPagerActivity.convertDpToPixel(5, this), 0);

		ImageView newIndicator = new ImageView(this);
		newIndicator.setLayoutParams(indicatorLayoutParams);
		newIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		newIndicator.setAdjustViewBounds(true);

		return newIndicator;
	}

	private void launchMainActivityAndClose()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TutorialViewPagerActivity.this);

		// Writes only while the flag is still true, so repeated closes do not rewrite it.
		if (preferences.getBoolean("show_tutorial_on_launch", true))
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("show_tutorial_on_launch", false);
			editor.apply();
		}

		if(launchMainActivity)
		{
			if(SMApplication.getInstance().isTablet())
			{
				startActivity(new Intent(TutorialViewPagerActivity.this, MainControllerActivityLandscape.class));
			}
			else
			{
				startActivity(new Intent(TutorialViewPagerActivity.this, MainControllerActivityPortrait.class));
			}
		}

		// Runs whether or not a main activity was started, so the tutorial never stays on the back
		// stack.
		finish();
	}

	public static int convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Scales by densityDpi / 160 and truncates. For example, 10dp at 480 dpi gives 30 px, and
		// 5dp at 240 dpi gives 7.5, cast to 7.
		return (int) (dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public class ZoomOutPageTransformer implements ViewPager.PageTransformer
	{
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position)
		{
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();
			if (position < -1)
			{
				// [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0f);

			}
			else if (position <= 1)
			{ // [-1,1]
				// Modify the default slide transition to shrink the page as
				// well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// Position 0.1 gives scaleFactor max(0.85, 0.9) = 0.9, so each margin is 5% of the
				// page size and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. Any position of 0.15 or
				// beyond clamps to 0.85, which gives alpha 0.5.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				// Shifts the shrunken page back toward the centre, rightward for pages on the left
				// and leftward for pages on the right.
				if (position < 0)
				{
					view.setTranslationX(horzMargin - vertMargin / 2);
				}
				else
				{
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			}
			else
			{ // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0f);
			}

		}
	}

	private class ViewPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Filled once in the constructor with every page, so getItem only indexes into this list
		 * and getCount equals NUM_OF_FRAGMENTS.
		 */
		List<TutorialFragment> tutorialFragments;

		public ViewPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
			setupFragments();
		}

		@Override
		public Fragment getItem(int position)
		{
			return tutorialFragments.get(position);
		}

		@Override
		public int getCount()
		{
			return tutorialFragments.size();
		}

		/**
		 * Sets up the fragments in the current instance
		 */
		private void setupFragments()
		{
			tutorialFragments = new ArrayList<>(NUM_OF_FRAGMENTS);

			for (int i = 0; i < NUM_OF_FRAGMENTS; i++)
			{
				// Each fragment receives its page index, 0 to 4.
				tutorialFragments.add(TutorialFragment.newInstance(i));
			}
		}
	}
}
