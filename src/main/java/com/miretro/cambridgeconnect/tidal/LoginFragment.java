/*
 * Builds an AlertDialog around the TIDAL login layout and prefills the username last saved in the
 * default preferences. Once the dialog is shown, the positive button gets its own click handler
 * that calls login(), so the button no longer closes the dialog by itself. login() checks the
 * fields, shows the progress bar, disables the button and calls TidalSDK.login. Its listener
 * either saves the session and dismisses the dialog, or re-enables the button and shows the reason
 * through showError(). The view fields are set in onCreateDialog and read by login() and
 * showError(), so those two only work after the dialog has been built.
 */
package com.miretro.cambridgeconnect.tidal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.models.LoginInfo;
import com.miretro.cambridgeconnect.tidal.sdk.ResponseListener;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSdkConstants;
import com.zendesk.util.StringUtils;

import java.util.Locale;

/**
 * Login dialog shown by TidalActivity while no session exists. On success the session and the
 * credentials (the streamer needs them for playback) go to the default preferences and
 * LOGIN_SUCCESS_INTENT_ACTION is broadcast; on failure the dialog stays open with the reason.
 */
public class LoginFragment extends DialogFragment {

    /**
     * Set once in onCreateDialog; login() and showError() read these, so neither may run before
     * the dialog exists.
     */
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private TextView mErrorTextView;
    private ProgressBar mProgressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog provides the container once the view
        // is passed to setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tidal_login, null);
        mUsernameEditText = (EditText) view.findViewById(R.id.tidalUsernameEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.tidalPasswordEditText);
        mErrorTextView = (TextView) view.findViewById(R.id.tidalLoginErrorTextView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Prefills the username that a previous successful login stored; shows an empty field when
        // none was saved.
        mUsernameEditText.setText(preferences.getString(TidalSdkConstants.USERNAME, ""));

        // The positive button is given a null listener here, which leaves AlertDialog's default
        // dismiss-on-click handling in place until onShow replaces it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tidal_login_title)
                .setView(view)
                .setPositiveButton(R.string.tidal_login, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialog cannot be cancelled otherwise; leaving it leaves the catalogue.
                        getActivity().finish();
                    }
                })
                .create();
        // The positive button is wired after showing so a failed login does not close the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown, which is why this is
                // done in onShow; setting a new OnClickListener drops the built-in dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login(v);
                    }
                });
            }
        });
        return dialog;
    }

    private void login(final View loginButton) {
        // Only the username is trimmed, so " bob " is sent as "bob" while the password is sent
        // exactly as typed.
        final String username = mUsernameEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString();
        // Either field empty gives the generic failure message, and no request is made.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            showError(getString(R.string.tidal_login_failed));
            return;
        }
        // The application context is taken now because the callback can arrive after the fragment
        // is detached, when getActivity() would return null.
        final Context appContext = getActivity().getApplicationContext();
        mErrorTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Disabled so a second tap cannot start a parallel login; only the error path turns it
        // back on.
        loginButton.setEnabled(false);
        TidalSDK.getInstance().login(username, password, Locale.getDefault().getCountry(), new ResponseListener() {
            @Override
            public void OnResponse(Object response) {
                // A response that is not a LoginInfo, or that has no session id, goes through the
                // error path with a null exception, which shows the generic message.
                if (!(response instanceof LoginInfo) || ((LoginInfo) response).getSessionId() == null) {
                    OnErrorResponse(null);
                    return;
                }
                LoginInfo loginInfo = (LoginInfo) response;
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so readers reacting to the broadcast below already see the new
                // session.
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString(TidalSdkConstants.SESSION_ID, loginInfo.getSessionId())
                        .putString(TidalSdkConstants.COUNTRY_CODE, loginInfo.getCountryCode())
                        .putString(TidalSdkConstants.USER_ID, loginInfo.getUserId())
                        .putString(TidalSdkConstants.USERNAME, username)
                        .putString(TidalSdkConstants.PASSWORD, password)
                        .apply();
                // Sent even if the fragment has been detached meanwhile, so the activity still
                // learns of the session.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(TidalActivity.LOGIN_SUCCESS_INTENT_ACTION));
                // Dismisses only while attached; the allowing-state-loss variant avoids an
                // exception if the activity has already saved its state.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void OnErrorResponse(TidalException exception) {
                // Detached: the dialog and its views are gone, so there is nothing to update.
                if (!isAdded()) {
                    return;
                }
                loginButton.setEnabled(true);
                // The service's own message is preferred when it sent one.
                showError(exception != null && exception.getError() != null && exception.getError().getMessage() != null
                        ? exception.getError().getMessage() : getString(R.string.tidal_login_failed));
            }
        });
    }

    /**
     * Hides the progress bar first, so the spinner and the error message are never shown together.
     */
    private void showError(String message) {
        mProgressBar.setVisibility(View.GONE);
        mErrorTextView.setText(message);
        mErrorTextView.setVisibility(View.VISIBLE);
    }
}
