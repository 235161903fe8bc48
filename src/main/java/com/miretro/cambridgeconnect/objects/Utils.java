/*
 * Static helpers with no shared state. They classify screen size, gate features on a firmware
 * version string, run a short blink animation, read the app version, collect a stream into text,
 * compose a crash report email and format seconds as clock text. tryEmailAuthor reuses readAllOf
 * to capture the output of a system property query and getAppVersionName to fill the report body.
 * getFormattedTime relies on pad for its two-digit fields.
 */
package com.miretro.cambridgeconnect.objects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
    public static boolean isTabletDevice(Resources res) {
        int xlargeBit = Configuration.SCREENLAYOUT_SIZE_XLARGE; // 4
        int largeBit = Configuration.SCREENLAYOUT_SIZE_LARGE; // 3
        // Masking leaves only the size bits of screenLayout. Large and xlarge count as tablets,
        // while small, normal and undefined sizes return false.
        int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == xlargeBit || screenSize == largeBit;
    }

    public enum COMPATIBILITY_VARIANT {
        ORDERLY_QUEUEING_V575
    }

    /**
     * The version is read at fixed character positions: characters 1–3 give the major and 7–9 the
     * minor, so the string needs at least 10 characters. A shorter string raises
     * StringIndexOutOfBoundsException, which is not caught here. Non-digits in either slice return
     * false.
     */
    public static boolean isCompatibleWith(COMPATIBILITY_VARIANT variant, String modelVersion) {
        int major;
        int minor;
        try {
            major = Integer.valueOf(modelVersion.substring(1, 4));
            minor = Integer.valueOf(modelVersion.substring(7, 10));
        } catch (NumberFormatException nfe) {
            return false;
        }

        switch (variant) {
            // For major 266 the minor must exceed 571, and for major 6 it must exceed 580. Any
            // other major above 6 passes outright, and majors below 6 fail. For example, major 266
            // with minor 571 is false even though 266 > 6, because the first branch catches it.
            case ORDERLY_QUEUEING_V575:
                if (major == 266) {
                    if (minor > 571) {
                        return true;
                    }
                } else if (major == 6) {
                    if (minor > 580) {
                        return true;
                    }
                } else if (major > 6) {
                    return true;
                }
                break;
        }
        return false;
    }

    public static void runBlinkAnimation(@NonNull View v) {
        // The view fades from fully transparent to opaque over 80 ms after a 20 ms offset. REVERSE
        // with 10 repeats gives 11 passes that alternate fade-in and fade-out.
        Animation mAnimation = new AlphaAnimation(0, 1);
        mAnimation.setDuration(80);
        mAnimation.setStartOffset(20);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setRepeatCount(10);
        v.startAnimation(mAnimation);
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned when the package manager cannot find this package.
            return "";
        }
    }

    public static String readAllOf(InputStream is) throws IOException {
        // readLine strips line terminators, so a '\n' is appended after every line. Non-empty
        // output therefore always ends in '\n', and CRLF input comes back as LF. The stream is not
        // closed here.
        BufferedReader r1 = new BufferedReader(new InputStreamReader(is), 8096);
        StringBuilder total = new StringBuilder();
        for (String line; (line = r1.readLine()) != null; ) {
            total.append(line).append('\n');
        }
        return total.toString();
    }

    /**
     * Returns true only when the direct ACTION_SEND launch succeeds. Falling back to the chooser
     * returns false even if the chooser opens.
     */
    public static boolean tryEmailAuthor(Context context, boolean isCrashReport, @NonNull String errorMessage, boolean addLogCat) {
        String email = context.getString(R.string.developer_email);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        String crashReportAndCaptureStatus = "";
        try {
            // Runs the getprop command and reads its output. Any failure leaves the status empty,
            // so the fixed literal below fills that report line instead.
            String[] args = new String[]{"getprop", "ro.modversion"};
            Process proc = Runtime.getRuntime().exec(args);
            crashReportAndCaptureStatus = Utils.readAllOf(proc.getInputStream()).trim();
        } catch (Exception ignored) {
        }
        if (crashReportAndCaptureStatus.length() == 0) {
            crashReportAndCaptureStatus = "Runtime:getprop:ro.modversion:readAllOfInputStream:true";
        }

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email, ""});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.crash_subject));
        StringBuilder emailBody = new StringBuilder();
        emailBody.append("**** Auto Generated ****").append("\n");
        emailBody.append("-> Cambridge Connect Android App Version: ").append(getAppVersionName(context)).append("\n");
        emailBody.append("-> Phone Model: ").append(Build.MODEL).append("\n");
        emailBody.append("-> Crash report and capture status: ").append(crashReportAndCaptureStatus).append("\n");
        emailBody.append("**** End ****");
        if (addLogCat) {
            // see if can write crash data and add as attachment
            File sdCard = Environment.getExternalStorageDirectory();
            // The error text is written to CrashData/CrashLog.txt on external storage and attached
            // as a file URI. If the write fails, addLogCat is cleared so the text goes into the
            // body instead.
            if (sdCard.canWrite()) {
                File dir = new File(sdCard.getAbsolutePath() + "/CrashData");
                dir.mkdirs();
                File textFile = new File(dir, "CrashLog.txt");
                textFile.setReadable(true, false);
                try {
                    FileOutputStream stream = new FileOutputStream(textFile);
                    stream.write(errorMessage.getBytes());
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    addLogCat = false;
                }
                // and pass it as an attachment
                if (addLogCat)
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(textFile));
            }
        }
        // no attachment written, so put the error text into the body
        if (!addLogCat)
            emailBody.append(errorMessage);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        // The message/rfc822 type narrows the targets to apps that handle email.
        intent.setType("message/rfc822");
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException exception) {
            // intent not supported - try an intent chooser for email client apps
            try {
                // A failure here as well is logged and shown to the user as a long toast.
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception ee) {
                ee.printStackTrace();
                Toast.makeText(context, ee.toString(), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Seconds become mm:ss, or hh:mm:ss when above 3600 or when forced. For 3725: 3725/3600=1,
     * 125/60=2, 3725%60=5, giving "01:02:05". Exactly 3600 is not above the limit, so it gives
     * "60:00". A null time fails on unboxing.
     */
    public static StringBuilder getFormattedTime(Integer time, boolean i_forceToAppendHours) {
        StringBuilder formatteBuilder = new StringBuilder();

        if (time > 3600 || i_forceToAppendHours) {
            formatteBuilder.append(pad(time / 3600)).append(":")
                    .append(pad((time % 3600) / 60)).append(":")
                    .append(pad(time % 60));
        } else {
            formatteBuilder.append(pad(time / 60)).append(":")
                    .append(pad(time % 60));
        }
        return formatteBuilder;
    }

    private static String pad(long c) {
        // Values below 10 gain a leading zero (7 → "07"), and larger values keep their full width
        // (125 → "125").
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }

}
