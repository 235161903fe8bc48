/*
 * Measures, on a background thread, how long the response stream of a fixed web address takes to
 * open, five times, and hands the millisecond timings as one string to the listener on the UI
 * thread. The listener gets null instead when an IOException is thrown or the task is cancelled.
 */
package com.miretro.cambridgeconnect.diagnostics;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class LatencyTester extends AsyncTask<Void, Void, String> {
	private LatencyTesterListener mCallback;

	public interface LatencyTesterListener {
		public void LatencyTesterExecuted(String latency);

	}

	public LatencyTester(LatencyTesterListener callback) {
		mCallback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {

		try {
			URL url = new URL("http://www.google.co.uk");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			// A Long array of five makes Arrays.toString give "[a, b, c, d, e]". The first
			// getInputStream call sends the request and waits for the response, and all five reuse
			// the same connection object.
			Long ret[] = new Long[5];
			// This bounds only the connection setup to 3 seconds; reading the response has no
			// timeout.
			con.setConnectTimeout(3000);
			con.connect();
			
			for (int i = 0; i < 5; i++) {
				long start = System.currentTimeMillis();
				@SuppressWarnings("unused")
				InputStream input = con.getInputStream();
				ret[i] = System.currentTimeMillis() - start;
			}
			return Arrays.toString(ret);

		} catch (MalformedURLException e) {
			Log.i("LatencyTester", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only after an exception is caught.
		return null;
	}

	@Override
	protected void onPostExecute(String latency) {
		mCallback.LatencyTesterExecuted(latency);
	}
	@Override
	protected void onCancelled(){
		// Cancellation also reports null, so the listener cannot tell it apart from a failure.
		mCallback.LatencyTesterExecuted(null);
	}
}
