/*
 * Shows one page of a fixed tutorial. newInstance stores a screen index in the fragment's
 * arguments, and onCreateView reads it back to choose the title, body, hint and image from four
 * parallel arrays in TutorialScreens. Instances should come from newInstance, because onCreateView
 * reads the arguments with no null check and uses the index to subscript every array.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;

public class TutorialFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the screen index and onCreateView reads it back.
     */
    public static final String SCREEN_NUMBER = "SCREEN_NUMBER";


    /**
     * The index travels in the arguments bundle rather than a field, so it is restored when the
     * framework recreates the fragment.
     */
    static public TutorialFragment newInstance(int sNum){

        TutorialFragment tutorialFragment = new TutorialFragment();

        Bundle args = new Bundle();
        args.putInt(SCREEN_NUMBER, sNum);
        tutorialFragment.setArguments(args);

        return tutorialFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If the arguments exist but lack the key, getInt returns 0 and the first screen is shown;
        // an index outside 0 to 4 throws ArrayIndexOutOfBoundsException at the first array access.
        int sNum = getArguments().getInt(SCREEN_NUMBER);

        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.tutorial_textView_head);
        title.setText(TutorialScreens.title[sNum]);

        TextView desc = (TextView) rootView.findViewById(R.id.tutorial_textView_body);
        desc.setText(TutorialScreens.desc[sNum]);

        TextView hint = (TextView) rootView.findViewById(R.id.tutorial_textView_hint);
        hint.setText(TutorialScreens.hint[sNum]);

        ImageView image = (ImageView) rootView.findViewById(R.id.tutorial_imageView);
        image.setImageResource(TutorialScreens.imageId[sNum]);

        return rootView;
    }


    /**
     * Entry i of each array belongs to screen i, so all four arrays must keep the same length
     * (five) and order; adding a screen means adding an entry to each.
     */
    private static class TutorialScreens {


        public static final String[] title = {
                "Things You Should Know",
                "Volume Control",
                "Refreshing",
                "Zone Capability",
                "Finally"
        };

        public static final String[] desc = {
                "3 useful tips to getting stuff done with your app",
                "Go to \"Settings -> Control Bus Mode\" to control the volume of your connected Cambridge Audio amplifier.",
                "You can pull down on some windows to perform a refresh.",
                "Zone capable players will see the \"Zone Control\" icon next to the power icon, which allows dynamic switching and control of the individual zones",
                "We have a dedicated team ready to address any of your issues, should there be any.\nGo to \"Help\", from the menu, where you can get in touch with our support team."
        };

        /**
         * Screens 0 and 3 have empty hints, so their hint view is set but shows no text.
         */
        public static final String[] hint = {
                "",
                "Useful tip: If you do not see the volume icon on the status bar, activate Control Bus OR Digital Pre-amp Mode ON (from your player's front panel).",
                "Useful tip: Try this on the Players, Library or Inputs screen.",
                "",
                "Useful tip: This doesn't count as 1 of the '3 tips' we mentioned at the start :)"
        };

        public static final int[] imageId = {
                R.drawable.img_tut_intro,
                R.drawable.img_tut_control_bus,
                R.drawable.img_tut_refresh,
                R.drawable.img_tut_zone,
                R.drawable.img_tut_help_support
        };

    }

}
