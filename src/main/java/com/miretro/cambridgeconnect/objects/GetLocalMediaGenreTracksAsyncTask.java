/*
 * Gathers every music track in one genre from the external audio store and hands them to the
 * listener in a single list. doInBackground first finds the albums with at least one track in the
 * genre. It then queries each album's tracks in turn and appends them to genreTracks. Each track
 * becomes a DIDLItem with stream and album-art URLs built from the given IP address and port, and
 * each track with an id starts its own WriteAlbumArtToFileAsyncTask.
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

public class GetLocalMediaGenreTracksAsyncTask extends AsyncTask <Void, Integer, Void> {
	Context context = null;
	String genreId = null;
	String ipAddress = null;
	String portNumber = null;
	ArrayList<DIDLItem> tracks = new ArrayList<DIDLItem>();
	ProgressDialog progressDialog = null;
	Integer updateParams[] = new Integer[2];

	/**
	 * The list passed to the listener. It is filled album by album, so tracks stay grouped by
	 * album.
	 */
	ArrayList<DIDLItem> genreTracks = new ArrayList<DIDLItem>();

	PrepareLocalMediaItemsListener listener;
	/**
	 * The first query reads only the album id and title.
	 */
	String[] albumColumns = {MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM};
	String[] trackColumns = {MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.ARTIST_KEY};

	public GetLocalMediaGenreTracksAsyncTask(Activity aContext, String aGenreId, String anIPAddress, String aPortNumber, PrepareLocalMediaItemsListener aListener) {
		context = aContext;
		genreId = aGenreId;

		ipAddress = anIPAddress;
		portNumber = aPortNumber;

		listener = aListener;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String genreSelectionArgs[] = {genreId};
		// The selection ends in AND, and genreId is appended after it. For genre 12 it reads
		// "...genre_id=?) AND 12", with ? bound to "12" from genreSelectionArgs.
		String AlbumsFoundInGenre = "album_info._id IN "+
				"(SELECT (audio_meta.album_id) album_id FROM audio_meta, "+
				"audio_genres_map WHERE audio_genres_map.audio_id=audio_meta._id AND "+
				"audio_genres_map.genre_id=?) AND ";

		Cursor albumsCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns, AlbumsFoundInGenre+genreId, genreSelectionArgs, null);

		ArrayList<DIDLItem> genreAlbums = new ArrayList<DIDLItem>();

		//Cycle through the albums
		if (albumsCursor.moveToFirst()) {
			do {
				// Album entries here carry only an id and a title. They serve as keys for the
				// per-album track query, not as results.
				DIDLItem dItem = new DIDLItem();
				dItem.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM;

				if (albumsCursor.getColumnIndex(MediaStore.Audio.Albums._ID) != -1) {
					dItem.id = albumsCursor.getString(albumsCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
				}

				if (albumsCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM) != -1) {
					dItem.album = (albumsCursor.getString(albumsCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
				}

				genreAlbums.add(dItem);
			} while (albumsCursor.moveToNext());

			albumsCursor.close();
		}

		//For each album, get the tracks
		for(DIDLItem dItem : genreAlbums){
			// Albums are visited in the album cursor's order, since no sort was given.
			ArrayList<DIDLItem> tracksForAlbum = getAlbumTracks(dItem);
			// getAlbumTracks returns null for an album with no tracks; such albums are skipped.
			if (tracksForAlbum != null) {
				genreTracks.addAll(tracksForAlbum);
			}
		}

		return null;
	}

	/**
	 * -1 closes the dialog. The first other value only opens the dialog, at zero, with its max
	 * taken from slot 1. Later values move the bar.
	 */
	protected void onProgressUpdate(Integer... progress) 
	{
		Integer value = progress[0];
		Integer max = progress[1];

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
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		// The genre's tracks go to the same callback that artist tracks use.
		listener.localArtistItemsAdded(genreTracks);
	}

	ArrayList<DIDLItem> getAlbumTracks(DIDLItem album){

		// Parsing and reprinting the id means a null or non-numeric id throws
		// NumberFormatException here, before any track query runs.
		String selectionArgs[] = {(Long.toString(Long.parseLong(album.id)))};

		// TRACK holds disc*1000+track, so sorting by it puts disc 1 tracks before disc 2 tracks
		// within the album.
		Cursor trackCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackColumns, "album_id=?", selectionArgs, MediaStore.Audio.Media.TRACK);

		ArrayList<DIDLItem> tracks = new ArrayList<DIDLItem>();
		// Each row becomes a track item. Every column is checked with getColumnIndex before it is
		// read, so a missing column leaves that field unset.
		if (trackCursor.moveToFirst()) {
			do {
				DIDLItem item = new DIDLItem();
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
					item.title = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
					item.artist = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
					item.album = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
					// Paths are handled as for artists: the music directory prefix is stripped and
					// the rest is URL-encoded with spaces as %20. Example: A B/c.mp3 becomes
					// A%20B%2Fc.mp3.
					String toRemove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()+"/";
					String filePath = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA)).replace(toRemove, "");
					try {
						String encodedFilePath = (URLEncoder.encode(filePath, "UTF-8").replace("+", "%20"));
						item.resUri = "http://" + ipAddress + ":"+ portNumber +"/music/"+encodedFilePath;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1 && !trackCursor.isNull(trackCursor.getColumnIndex(MediaStore.Audio.Media.DURATION))) {
					// Duration must be an integer string, or parseInt throws
					// NumberFormatException.
					item.duration = formatMillisecondsToDisplayTime(Integer.parseInt(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK) != -1 && !trackCursor.isNull(trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK))) {
					// Example: 1012 gives disc 1, track 12.
					int trackNo = Integer.parseInt(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)));
					//Track = Disc*1000+TrackNo;

					item.discNumber = trackNo / 1000;
					item.originalTrackNumber = trackNo - (1000 * item.discNumber);
				}
				if (trackCursor.getColumnIndex(MediaStore.Audio.Media._ID) != -1) {
					String trackId = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media._ID));
					// Each track with an id starts an album-art write task and gets its cache URL
					// at once.
					item.albumArtURI = createAlbumArt(trackId, ipAddress, portNumber);
				}
				item.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK;

				tracks.add(item);
			}  while (trackCursor.moveToNext());

			trackCursor.close();
			return tracks;
		}

		// Reached only when the album has no track rows.
		return null;
	}



	/**
	 * Under an hour shows mm:ss; from one hour shows HH:mm:ss, formatted in UTC so no zone offset applies.
	 */
	private String formatMillisecondsToDisplayTime(long milliseconds){
		SimpleDateFormat formatter;

		if(milliseconds < DateUtils.HOUR_IN_MILLIS){
			formatter = new SimpleDateFormat("mm:ss");
		}
		else{
			formatter = new SimpleDateFormat("HH:mm:ss");
		}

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
