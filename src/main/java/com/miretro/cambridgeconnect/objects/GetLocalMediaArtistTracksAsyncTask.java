/*
 * Builds a list of music-track items from the external audio store, using a selection, filter
 * arguments and sort order given by the caller, and hands the list to the listener on the UI
 * thread. doInBackground reads each cursor row into a DIDLItem whose stream and album-art URLs
 * point at the given IP address and port. Each row with an id also starts its own
 * WriteAlbumArtToFileAsyncTask to produce the album art.
 */
package com.miretro.cambridgeconnect.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.interfaces.PrepareLocalMediaItemsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GetLocalMediaArtistTracksAsyncTask extends AsyncTask <Void, Integer, Void> {
	Context context = null;
	String artistId = null;
	String where = null;
	String whereVal[] = null;
	String orderBy = null;
	String ipAddress = null;
	String portNumber = null;
	ArrayList<DIDLItem> tracks = new ArrayList<DIDLItem>();
	ProgressDialog progressDialog = null;
	/**
	 * Progress pair: slot 0 holds the index of the current row, or -1 when done; slot 1 holds the
	 * row count.
	 */
	Integer updateParams[] = new Integer[2];

	PrepareLocalMediaItemsListener listener;

	/**
	 * Columns requested from the audio store. Each one is still checked with getColumnIndex before
	 * it is read.
	 */
	private String[] trackColumns = {MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.ARTIST_KEY};

	public GetLocalMediaArtistTracksAsyncTask(Activity aContext, String anArtistId, String aWhere, String aWhereVal[], String anOrderBy, String anIPAddress, String aPortNumber, PrepareLocalMediaItemsListener aListener) {
		context = aContext;
		artistId = anArtistId;
		where = aWhere;
		whereVal = aWhereVal;
		orderBy = anOrderBy;
		ipAddress = anIPAddress;
		portNumber = aPortNumber;

		listener = aListener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int count = 0;
		// where and whereVal go straight into the query, so each ? in where needs one entry in
		// whereVal. A null orderBy leaves the order to the provider's default.
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackColumns, where, whereVal, orderBy);
		updateParams[1] = c.getCount();

		if (c.moveToFirst()) {
			do {
				DIDLItem item = new DIDLItem();
				if (c.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
					item.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				}
				if (c.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
					item.artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				}
				if (c.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
					item.album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				}
				if (c.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
					// The public music directory prefix is stripped, so the URL path is relative
					// to it; paths outside that directory keep their full form. Example:
					// .../Music/A B/c.mp3 becomes A B/c.mp3, which is encoded as A%20B%2Fc.mp3.
					String toRemove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()+"/";
					String filePath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)).replace(toRemove, "");
					try {
						// URLEncoder writes spaces as +, so each + is swapped for %20 to make the
						// result read as a URL path.
						String encodedFilePath = (URLEncoder.encode(filePath, "UTF-8").replace("+", "%20"));
						item.resUri = "http://" + ipAddress + ":"+ portNumber +"/music/"+encodedFilePath;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (c.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1 && !c.isNull(c.getColumnIndex(MediaStore.Audio.Media.DURATION))) {
					// Parsing throws NumberFormatException if DURATION is not an integer.
					item.duration = formatMillisecondsToDisplayTime(Integer.parseInt(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DURATION))));
				}
				if (c.getColumnIndex(MediaStore.Audio.Media.TRACK) != -1 && !c.isNull(c.getColumnIndex(MediaStore.Audio.Media.TRACK))) {
					// Example: 2005 gives disc 2, track 5, and 7 gives disc 0, track 7.
					int trackNo = Integer.parseInt(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TRACK)));
					//Track = Disc*1000+TrackNo;

					item.discNumber = trackNo / 1000;
					item.originalTrackNumber = trackNo - (1000 * item.discNumber);
				}
				if (c.getColumnIndex(MediaStore.Audio.Media._ID) != -1) {
					String trackId = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID));
					item.albumArtURI = createAlbumArt(trackId, ipAddress, portNumber);
				}
				item.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK;
				
				tracks.add(item);

				// Holds the index of the row just read, and becomes -1 once the loop ends.
				updateParams[0] = count;
				count++;

			}  while (c.moveToNext());
			updateParams[0] = -1;
			c.close();
		}

		return null;
	}

	protected void onProgressUpdate(Integer... progress) {

		Integer value = progress[0];
		Integer max = progress[1];

		// -1 closes the dialog. The first other value only opens the dialog, at zero, with its max
		// taken from slot 1. Later values move the bar.
		if (value == -1)
		{
			if (progressDialog != null)
			{ 
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		else if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Retrieving items...");
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(max);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		else
		{
			progressDialog.setProgress(value);
		}

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread with every track read, in cursor order.
		listener.localArtistItemsAdded(tracks);
	}

	/**
	 * Example: 245000 ms gives 04:05, and 3723000 ms gives 01:02:03.
	 */
	private String formatMillisecondsToDisplayTime(long milliseconds){
		SimpleDateFormat formatter;

		if(milliseconds < DateUtils.HOUR_IN_MILLIS){
			formatter = new SimpleDateFormat("mm:ss");
		}
		else{
			formatter = new SimpleDateFormat("HH:mm:ss");
		}

		// Formatting uses UTC, so hours and minutes match the true duration.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(milliseconds);
		return formatter.format(date);
	}

	String createAlbumArt(String id, String ipAddress, String portNumber) {
		Uri uri = Uri.parse("content://media/external/audio/media/"
				+ id + "/albumart");

		WriteAlbumArtToFileAsyncTask writeTask = new WriteAlbumArtToFileAsyncTask((Activity) context, uri, id, ipAddress, portNumber);
		writeTask.execute();

		return "http://" + this.ipAddress + ":"+ portNumber +"/cache/" + id + ".png";
	}

}
