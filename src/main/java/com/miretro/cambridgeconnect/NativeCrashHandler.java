/*
 * Shows a crash screen with a report button, a cancel button and a checkbox. The report button
 * shows a progress dialog and runs logcat on a background AsyncTask, then passes a preamble plus
 * the captured log to Utils.tryEmailAuthor. A delayed runnable posted on the same button checks
 * the task after 3000 ms, and if it is still running it cancels the task and shows an alert
 * instead. The cancel button, and the report path only when the email succeeds, store false under
 * the "CrashNotification" preference if the checkbox is ticked, then finish the activity.
 */
package com.miretro.cambridgeconnect;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.miretro.cambridgeconnect.objects.Utils;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Activity to handle user interaction after the app has crashed.
 * User is given the option to email the developer or exit the app.
 */
public class NativeCrashHandler extends AppCompatActivity
{
    public static final String TAG = "CrashHandler";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must contain submit_report, cancel and crash_checkbox_pref, because the
        // listeners below are attached without null checks.
        setContentView(R.layout.activity_crash_main);

        final Button emailButton = (Button)findViewById(R.id.submit_report);
        final Button cancel = (Button)findViewById(R.id.cancel);

        // Final so the anonymous click handlers and the task's onPostExecute can read its checked
        // state when they run.
        final CheckBox crashCheckBox = (CheckBox) findViewById(R.id.crash_checkbox_pref);

        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Asynchronously fetch logcat - it could take a few seconds.

                // Show progress dialog.
                final ProgressDialog progress = new ProgressDialog(NativeCrashHandler.this);
                progress.setMessage(getString(R.string.getting_log));
                progress.setIndeterminate(true);
                // Back cannot dismiss the dialog, so only onPostExecute or the 3000 ms timeout
                // runnable removes it.
                progress.setCancelable(false);
                progress.show();

                // Get the logcat contents.
                final AsyncTask task = new AsyncTask<Void, Void, Void>()
                {
                    // Stays null if exec or the read fails, because it is written only on the
                    // background thread and read later in onPostExecute.
                    String log;
                    Process process;        //logcat process - remember to destroy if async task is cancelled.

                    protected Void doInBackground(Void... args)
                    {
                        try
                        {
                            // "-d" makes logcat dump the current buffer and exit instead of
                            // streaming, so reading its output reaches end of stream; "threadtime"
                            // adds date, time and thread ids to each line.
                            process = Runtime.getRuntime().exec(new String[]
                            {"logcat", "-d", "-v", "threadtime"});
                            // Blocks until logcat closes its output, which is why this runs off
                            // the main thread and why the timeout exists.
                            log = Utils.readAllOf(process.getInputStream());
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            // A toast needs the main thread; the mail then goes out without the log.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(NativeCrashHandler.this, e.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return null;
                    }

                    //If time out, kill the process.
                    @Override
                    protected void onCancelled()
                    {
                        // Runs on the main thread after task.cancel(true) from the timeout
                        // runnable; onPostExecute is then skipped, so no email is started.
                        process.destroy();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        // Reached only if the task was not cancelled. When the log is null, string
                        // concatenation puts the text "null" after "Log:".
                        progress.setMessage(getString(R.string.starting_email));
                        //Try opening an email with the log included.
                        boolean success = Utils.tryEmailAuthor(
                                NativeCrashHandler.this,
                                true,
                                getString(R.string.crash_preamble) + "\n\n\n\n" +
                                        "Log:\n" + log,
                                true
                        );

                        // Dismissed whatever the result; on failure the activity stays open so the
                        // user can try again or cancel.
                        progress.dismiss();

                        // The preference is changed and the activity finished only when
                        // tryEmailAuthor reports success.
                        if (success)
                        {
                            // when finished, update preference so dialog does not show up again
                            if (crashCheckBox.isChecked())
                                crashNotificationPreferenceChange();

                            // finish activity.
                            finish();
                        }

                    }
                }.execute();
                // Posted on the button's handler, so it runs on the main thread 3000 ms after the
                // click, whether or not the task is done.
                emailButton.postDelayed(new Runnable() //timeout after 3 seconds
                {
                    @Override
                    public void run()
                    {
                        // FINISHED means onPostExecute or onCancelled has already run, so the
                        // email path has completed and nothing more is needed.
                        if (task.getStatus() == AsyncTask.Status.FINISHED)
                        {
                            return;
                        }
                        //Dismiss "progress dialog".
                        progress.dismiss();
                        //Cancel task.
                        task.cancel(true);
                        //Notify user.
                        new AlertDialog.Builder(NativeCrashHandler.this).setMessage(java.text.MessageFormat.format(getString(R.string.get_log_failed), getString(R.string.developer_email))).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }, 3000);
            }
        });

        // Unlike the report path, cancelling writes the preference and finishes right away,
        // without any email attempt.
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (crashCheckBox.isChecked())
                    crashNotificationPreferenceChange();

                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        NativeCrashHandler.this.finish();
    }

    // Disable the crash notification prompt.
    void crashNotificationPreferenceChange()
    {
        // Uses the app's default shared preferences file, so the "CrashNotification" key must be
        // read from that same file.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(NativeCrashHandler.this);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("CrashNotification", false);
        // apply() updates memory at once and writes to disk in the background, so the finish()
        // calls that follow do not wait for the disk write.
        editor.apply();
    }
}
