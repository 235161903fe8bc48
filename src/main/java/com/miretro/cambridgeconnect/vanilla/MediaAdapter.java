/*
 * Reads media store rows for one container type and shows them as tiles or rows. query() picks a
 * media store query from mType and the optional mLimiter, and read() turns each cursor row into a
 * DIDLItem. query() does not change the adapter's state: the caller passes the list it returns to
 * commitQuery() to show it. getView() picks a layout from mGrid and the item's UPnP class, and
 * bindImage() loads album art from local files with Picasso. buildLimiter() creates the Limiter
 * for a clicked row, and a new adapter uses it to list what that row contains.
 */
package com.miretro.cambridgeconnect.vanilla;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.views.adapters.MenuAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Lists the phone's media store rows of one container type (artists, albums, songs, playlists,
 * genres, or the albums of a genre) as DIDLItems, for a GridView (tiles) or a ListView (rows).
 * A Limiter narrows the rows to those of one artist, album, genre or playlist.
 */
public class MediaAdapter extends BaseAdapter {

    // Container types, as SMLocalMediaContainerFragment and SMLocalMediaFragment pass them
    static final int TYPE_ARTIST = 0;
    static final int TYPE_ALBUM = 1;
    static final int TYPE_SONG = 2;
    static final int TYPE_PLAYLIST = 3;
    static final int TYPE_GENRE = 4;
    static final int TYPE_GENRE_ALBUM = 7;

    // View types: one per row layout, so recycled views always match the current display type
    private static final int VIEW_TILE = 0;
    /**
     * getViewTypeCount must return a number that covers all of these values (three here).
     */
    private static final int VIEW_TRACK_ROW = 1;
    private static final int VIEW_ITEM_ROW = 2;

    /**
     * Source of the ContentResolver for queries and of the context for Picasso.
     */
    private final MainControllerActivity mActivity;
    private final LayoutInflater mInflater;
    private final int mType;
    /**
     * Null means all rows of the type are listed.
     */
    private final Limiter mLimiter;
    /**
     * Starts empty, so getCount() is 0 until the first commitQuery().
     */
    private ArrayList<DIDLItem> mItems = new ArrayList<>();
    /**
     * Starts in grid mode, so items show as tiles until changeDisplayType(false).
     */
    private boolean mGrid = true;

    public MediaAdapter(MainControllerActivity activity, int containerType, Limiter limiter) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mType = containerType;
        mLimiter = limiter;
    }

    /**
     * Limiter for the row with the given id, to list what that row contains.
     */
    public Limiter buildLimiter(long id) {
        // Uses this adapter's own type, so the next list knows how to narrow; e.g. in the artist
        // list, clicking id 12 gives Limiter(TYPE_ARTIST, 12), and querySongs then selects
        // ARTIST_ID=12.
        return new Limiter(mType, id);
    }

    /**
     * Reads the rows for this adapter's type and limiter from the media store.
     */
    public ArrayList<DIDLItem> query() {
        ContentResolver resolver = mActivity.getContentResolver();
        // A one-element argument array, e.g. id 12 gives {"12"}, or null when there is no limiter.
        String[] args = mLimiter == null ? null : new String[]{Long.toString(mLimiter.id)};
        switch (mType) {
            // Artists ignore any limiter.
            case TYPE_ARTIST:
                return read(resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS},
                        null, null, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER), DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_PERSON);
            case TYPE_ALBUM:
                // The limiter's id is matched against the albums' artist id, whatever the
                // limiter's type.
                return queryAlbums(resolver, mLimiter == null ? null : MediaStore.Audio.AlbumColumns.ARTIST_ID + "=?", args);
            case TYPE_GENRE_ALBUM:
                // Needs a limiter, because its id is the genre whose albums are listed.
                return queryGenreAlbums(resolver);
            case TYPE_PLAYLIST:
                return read(resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                        null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER), DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_PLAYLIST_CONTAINER);
            case TYPE_GENRE:
                return read(resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                        null, null, MediaStore.Audio.Genres.DEFAULT_SORT_ORDER), DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_GENRE);
            default:
                // TYPE_SONG, and any other type, lists tracks.
                return querySongs(resolver, args);
        }
    }

    /**
     * Shows the rows read by query().
     */
    public void commitQuery(ArrayList<DIDLItem> items) {
        mItems = items;
        // Tells the attached list or grid to redraw with the new rows.
        notifyDataSetChanged();
    }

    /**
     * Switches between grid tiles (true) and list rows (false).
     */
    public void changeDisplayType(boolean grid) {
        // Redraws only when the mode really changes.
        if (mGrid != grid) {
            mGrid = grid;
            notifyDataSetChanged();
        }
    }

    private ArrayList<DIDLItem> queryAlbums(ContentResolver resolver, String selection, String[] args) {
        return read(resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART},
                selection, args, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER), DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM);
    }

    /**
     * The albums holding at least one track of the limiter's genre.
     */
    private ArrayList<DIDLItem> queryGenreAlbums(ContentResolver resolver) {
        // A genre has one member row per track, so one album repeats; the set keeps each album
        // once in first-seen order, e.g. 5, 5, 9 becomes {5, 9}.
        LinkedHashSet<String> albumIds = new LinkedHashSet<>();
        Cursor cursor = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", mLimiter.id),
                new String[]{MediaStore.Audio.Genres.Members.ALBUM_ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        // An empty set would produce "IN ()", which is not valid SQL, so an empty list is returned
        // early.
        if (albumIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per album id, e.g. {5, 9} gives "_id IN (?,?)" with arguments {"5",
        // "9"}; the ids are bound as arguments rather than pasted into the SQL.
        String[] placeholders = new String[albumIds.size()];
        Arrays.fill(placeholders, "?");
        return queryAlbums(resolver, MediaStore.Audio.Albums._ID + " IN (" + TextUtils.join(",", placeholders) + ")",
                albumIds.toArray(new String[0]));
    }

    private ArrayList<DIDLItem> querySongs(ContentResolver resolver, String[] args) {
        // Defaults with no limiter: every music file, sorted by title key.
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String idColumn = MediaStore.Audio.Media._ID;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0";
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        if (mLimiter != null) {
            switch (mLimiter.type) {
                case TYPE_ARTIST:
                    selection = MediaStore.Audio.Media.ARTIST_ID + "=?";
                    break;
                // Both album limiters narrow by album id and sort by track number.
                case TYPE_ALBUM:
                case TYPE_GENRE_ALBUM:
                    selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
                    sortOrder = MediaStore.Audio.Media.TRACK;
                    break;
                case TYPE_GENRE:
                    // Genre and playlist members are read from a URI that already holds the id, so
                    // there are no arguments to bind.
                    uri = MediaStore.Audio.Genres.Members.getContentUri("external", mLimiter.id);
                    idColumn = MediaStore.Audio.Genres.Members.AUDIO_ID;
                    args = null;
                    break;
                case TYPE_PLAYLIST:
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mLimiter.id);
                    idColumn = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                    sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
                    args = null;
                    break;
            }
            // With no arguments the selection is dropped, so genre and playlist members are listed
            // without the IS_MUSIC filter.
            if (args == null) {
                selection = null;
            }
        }
        // idColumn is projected first, so read() uses the member table's audio id as each item's
        // id.
        return read(resolver.query(uri, new String[]{idColumn, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION}, selection, args, sortOrder),
                DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK);
    }

    /**
     * One DIDLItem per row; the first projected column is always the row's id.
     */
    private static ArrayList<DIDLItem> read(Cursor cursor, DIDLItem.UPnPClass upnpClass) {
        // A null cursor yields an empty list.
        ArrayList<DIDLItem> items = new ArrayList<>();
        if (cursor == null) {
            return items;
        }
        while (cursor.moveToNext()) {
            DIDLItem item = new DIDLItem();
            item.upnp_class = upnpClass;
            // Stored as text; getItemId parses it back into a number.
            item.id = cursor.getString(0);
            // The UPnP class decides which columns are read; the default branch covers playlists.
            switch (upnpClass) {
                case UPNP_CLASS_CONTAINER_PERSON:
                    item.title = item.artist = text(cursor, MediaStore.Audio.Artists.ARTIST);
                    item.numberOfAlbums = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                    break;
                case UPNP_CLASS_CONTAINER_ALBUM:
                    item.title = item.album = text(cursor, MediaStore.Audio.Albums.ALBUM);
                    item.artist = text(cursor, MediaStore.Audio.Albums.ARTIST);
                    // A file path on this device, or null when the album has no art
                    item.albumArtURI = text(cursor, MediaStore.Audio.Albums.ALBUM_ART);
                    break;
                case UPNP_CLASS_CONTAINER_GENRE:
                    item.title = item.genre = text(cursor, MediaStore.Audio.Genres.NAME);
                    break;
                case UPNP_CLASS_MUSIC_TRACK:
                    item.title = text(cursor, MediaStore.Audio.Media.TITLE);
                    item.artist = text(cursor, MediaStore.Audio.Media.ARTIST);
                    item.album = text(cursor, MediaStore.Audio.Media.ALBUM);
                    // Milliseconds become whole seconds before formatting, e.g. 245000 ms gives
                    // 245 s, shown as "4:05".
                    item.duration = DateUtils.formatElapsedTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
                    break;
                default:
                    item.title = text(cursor, MediaStore.Audio.Playlists.NAME);
                    break;
            }
            items.add(item);
        }
        // The cursor is closed here, so callers only ever receive the list.
        cursor.close();
        return items;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the projection yields null instead of an exception.
        return index == -1 ? null : cursor.getString(index);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DIDLItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The media store id of the row, which the click handlers build limiters from.
     */
    @Override
    public long getItemId(int position) {
        // The id always comes from read(), which stores the numeric id column as text, so it
        // parses back to a long.
        return Long.parseLong(mItems.get(position).id);
    }

    @Override
    public int getViewTypeCount() {
        // Three row layouts: tile, track row and item row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (mGrid) {
            return VIEW_TILE;
        }
        // In list mode tracks get the row with artist and duration, while every other class gets
        // the plain item row.
        return mItems.get(position).upnp_class == DIDLItem.UPnPClass.UPNP_CLASS_MUSIC_TRACK ? VIEW_TRACK_ROW : VIEW_ITEM_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DIDLItem item = mItems.get(position);
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TRACK_ROW) {
            // Recycled views only arrive for the same view type, so a non-null view already has
            // the track row layout.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.upnp_item_list_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.track_title_text)).setText(item.title);
            ((TextView) convertView.findViewById(R.id.composer_text)).setText(item.artist);
            ((TextView) convertView.findViewById(R.id.duration_text)).setText(item.duration);
            return convertView;
        }
        if (convertView == null) {
            // The tile and the item row share the code below but are different layouts.
            convertView = mInflater.inflate(viewType == VIEW_TILE ? R.layout.menu_tile_view : R.layout.upnp_list_row, parent, false);
        }
        // The two layouts use different ids for the same title and image roles.
        TextView title = (TextView) convertView.findViewById(viewType == VIEW_TILE ? R.id.title_text : R.id.item_title_text);
        ImageView image = (ImageView) convertView.findViewById(viewType == VIEW_TILE ? R.id.imageView : R.id.list_image);
        title.setText(item.title);
        bindImage(item, image);
        return convertView;
    }

    private void bindImage(DIDLItem item, ImageView image) {
        Picasso picasso = Picasso.with(mActivity);
        // A recycled ImageView may still have a load pending for an earlier item; cancelling it
        // stops that item's art from landing on this row.
        picasso.cancelRequest(image);
        int defaultImage;
        switch (item.upnp_class) {
            case UPNP_CLASS_CONTAINER_ALBUM:
                defaultImage = R.drawable.missing_artwork_album;
                break;
            case UPNP_CLASS_CONTAINER_PERSON:
                defaultImage = R.drawable.missing_artwork_artist;
                break;
            case UPNP_CLASS_MUSIC_TRACK:
                defaultImage = R.drawable.missing_artwork_track;
                break;
            default:
                defaultImage = R.drawable.folder;
                break;
        }
        // With no art the default drawable is set directly, without a Picasso request.
        if (item.albumArtURI == null) {
            image.setImageResource(defaultImage);
        } else {
            // The art is a file path on the device; the default image is shown while loading and
            // on failure, fit() scales it to the view, and requests carry MenuAdapter's tag.
            picasso.load(new File(item.albumArtURI)).tag(MenuAdapter.PICASSO_MENUADAPTER_TAG)
                    .placeholder(defaultImage).error(defaultImage).fit().into(image);
        }
    }
}
