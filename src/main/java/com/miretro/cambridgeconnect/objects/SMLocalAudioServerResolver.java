/*
 * An AsyncTask over string maps whose background step returns null without reading its parameters.
 */
package com.miretro.cambridgeconnect.objects;

import android.os.AsyncTask;

import java.util.HashMap;

public class SMLocalAudioServerResolver extends AsyncTask<HashMap<String, String>, Integer, Void> {

    @Override
    protected Void doInBackground(HashMap<String, String>... params) {
        return null;
    }
}
