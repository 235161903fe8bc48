/* Stand-in for the phone's media store (the "media" content provider, empty under Robolectric): install() puts a few small audio files in the emulated Music folder (one album in Download, outside it) and answers the app's audio queries (media, albums, artists, genres, genre members) from an SQLite copy of their tags. */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class StandInMediaStore extends ContentProvider {

    /** Where each song lies on the phone (folder/Artist/Album/NN Title.wav, copied from the stand-in USB folder) and its genre. */
    private static final String[][] SONGS = {
            {Environment.DIRECTORY_MUSIC, "Orla Finch/First Light/01 Morning Song.wav", "Folk"},
            {Environment.DIRECTORY_MUSIC, "Orla Finch/First Light/02 Field Notes.wav", "Folk"},
            {Environment.DIRECTORY_DOWNLOADS, "Blue Harbour/Night Sessions/01 Opening.wav", "Jazz"},
            {Environment.DIRECTORY_DOWNLOADS, "Blue Harbour/Night Sessions/03 Lanterns.wav", "Jazz"}};

    private static StandInMediaStore installed;
    private SQLiteDatabase db;

    /** Copies the songs onto the phone and registers the media store for them. */
    public static void install(Context app) {
        for (String[] song : SONGS) {
            File target = new File(Environment.getExternalStoragePublicDirectory(song[0]), song[1]);
            target.getParentFile().mkdirs();
            try {
                Files.copy(new File(StandInStreamer.USB, song[1]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (installed != null) installed.db.close();
        installed = Robolectric.setupContentProvider(StandInMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artist_info(_id INTEGER PRIMARY KEY, artist TEXT UNIQUE, artist_key TEXT, number_of_albums INTEGER)");
        db.execSQL("CREATE TABLE album_info(_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_key TEXT, artist TEXT, artist_id INTEGER, album_art TEXT)");
        db.execSQL("CREATE TABLE audio_genres(_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_meta(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, title_key TEXT, "
                + "artist_id INTEGER, album_id INTEGER, track INTEGER, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE audio_genres_map(audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE VIEW audio AS SELECT audio_meta.*, artist_info.artist, artist_key, album, album_key FROM audio_meta "
                + "JOIN artist_info ON artist_info._id = audio_meta.artist_id JOIN album_info ON album_info._id = audio_meta.album_id");
        db.execSQL("CREATE VIEW audio_genres_members AS SELECT audio.*, audio._id AS audio_id, genre_id FROM audio "
                + "JOIN audio_genres_map ON audio_id = audio._id");
        for (String[] song : SONGS) add(new File(Environment.getExternalStoragePublicDirectory(song[0]), song[1]), song[2]);
        db.execSQL("UPDATE artist_info SET number_of_albums = (SELECT COUNT(*) FROM album_info WHERE artist_id = artist_info._id)");
        return true;
    }

    /** One song's rows, its tags read from its path (Artist/Album/NN Title.wav) and its WAV header. */
    private void add(File f, String genre) {
        // Artist and album come from the two folder names above the file, not from tags inside it
        // as Android's media scanner reads them.
        String artist = f.getParentFile().getParentFile().getName(), album = f.getParentFile().getName();
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", f.getName());
        v.put("title", f.getName().replaceFirst("^\\d+ ", "").replaceFirst("\\.wav$", ""));
        // The title_key, artist_key and album_key columns hold the plain lower-cased name, unlike
        // Android, which fills them with MediaStore.Audio.keyFor collation keys.
        v.put("title_key", v.getAsString("title").toLowerCase());
        long artistId = id("artist_info", "artist", artist, "artist_key", artist.toLowerCase());
        v.put("artist_id", artistId);
        v.put("album_id", id("album_info", "album", album, "album_key", album.toLowerCase(), "artist", artist, "artist_id", artistId));
        v.put("track", Integer.parseInt(f.getName().replaceFirst("^(\\d+).*", "$1")));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            raf.readFully(h);
            long byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16, size = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16;
            v.put("duration", size * 1000 / byteRate);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        v.put("is_music", 1);
        long audio = db.insert("audio_meta", null, v);
        ContentValues map = new ContentValues();
        map.put("audio_id", audio);
        map.put("genre_id", id("audio_genres", "name", genre));
        db.insert("audio_genres_map", null, map);
    }

    /** The id of the row whose column holds the value; a missing row is added, with the more columns and values given. */
    private long id(String table, String column, String value, Object... more) {
        try (Cursor c = db.query(table, new String[]{"_id"}, column + "=?", new String[]{value}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(column, value);
        for (int i = 0; i < more.length; i += 2) v.put((String) more[i], String.valueOf(more[i + 1]));
        return db.insert(table, null, v);
    }

    /** content://media/external/audio/{media[/id], albums, artists, genres[/id/members]}; anything else has no rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(0).equals("external") || !path.get(1).equals("audio")) return null;
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        switch (path.get(2) + "/" + path.size()) {
            case "media/3": q.setTables("audio"); break;
            case "media/4": q.setTables("audio"); q.appendWhere("_id=" + Long.parseLong(path.get(3))); break;
            case "albums/3": q.setTables("album_info"); break;
            case "artists/3": q.setTables("artist_info"); break;
            case "genres/3": q.setTables("audio_genres"); break;
            case "genres/5": q.setTables("audio_genres_members"); q.appendWhere("genre_id=" + Long.parseLong(path.get(3))); break;
            default: return null;
        }
        return q.query(db, projection, selection, args, null, null, sort);
    }

    @Override public String getType(Uri uri) { return null; }

    /**
     * Every write is refused here, unlike Android's media provider, which accepts inserts, updates
     * and deletes from an app that holds the needed permissions.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }
}
