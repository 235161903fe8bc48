/*
 * Shows a title-less dialog whose heading and HTML body depend on an integer passed in the
 * arguments under FRAGMENT_TAG: release notes for WHATS_NEW_INFO or licence text for LICENCE_INFO.
 * onCreate reads the type. onCreateView fills the shared template from string resources and wires
 * the close button to dismiss. onViewCreated sends the dialog's key events to the application-wide
 * key dispatcher. Arguments must be set before the fragment is created, because onCreate reads
 * them without a null check.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;

public class SMDialogFragment extends DialogFragment
{
    public final static String FRAGMENT_TAG = "SMDIALOGFRAGMENT";
    /**
     * These are the dialog types read from the arguments. Any other value, including the default
     * 0, leaves the label and body with whatever the layout defines.
     */
    public final static int WHATS_NEW_INFO = 1;
    public final static int LICENCE_INFO = 2;

    private int dialog_args;

    public SMDialogFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With STYLE_NO_TITLE, the heading comes only from dialog_label in the layout. Theme 0
        // keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog_args = getArguments().getInt(FRAGMENT_TAG, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View aView = inflater.inflate(R.layout.template_main_dialog, container, false);
        TextView labelView = (TextView)aView.findViewById(R.id.dialog_label);
        final TextView messageView = (TextView)aView.findViewById(R.id.dialog_body_text);
        // Lets links inside the label text respond to taps.
        labelView.setMovementMethod(LinkMovementMethod.getInstance());

        if (dialog_args == WHATS_NEW_INFO) {
            labelView.setText(getString(R.string.key_note_label));
            // From API 24 (N), fromHtml takes a mode flag. FROM_HTML_MODE_LEGACY gives the same
            // block spacing as the older single-argument call used on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                messageView.setText(Html.fromHtml(getString(R.string.key_note_message), Html.FROM_HTML_MODE_LEGACY));
            else
                messageView.setText(Html.fromHtml(getString(R.string.key_note_message)));
        }  else if (dialog_args == LICENCE_INFO) {
            labelView.setText(getString(R.string.license_label));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                 messageView.setText(Html.fromHtml(getString(R.string.license_text_body), Html.FROM_HTML_MODE_LEGACY));
            else
                 messageView.setText(Html.fromHtml(getString(R.string.license_text_body)));
        }

        Button closeButton = (Button)aView.findViewById(R.id.dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return aView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The listener is installed here because the dialog exists once the view has been created.
        // It runs for every key event the dialog receives.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (getFragmentManager() != null)
                {
                    try
                    {
                        // Hands the event and this fragment's manager to the application's
                        // controller. The boolean it returns says whether the event was consumed.
                        return SMApplication.getInstance().dispatchKeyEventController(event, getFragmentManager());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Returning false when there is no fragment manager, or when the dispatcher
                // throws, lets the dialog handle the key itself, for example Back.
                return false;
            }

        });

    }

}
