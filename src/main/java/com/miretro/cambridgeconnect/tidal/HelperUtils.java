package com.miretro.cambridgeconnect.tidal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.objects.QueueUtils;
import com.miretro.cambridgeconnect.tidal.models.Album;
import com.miretro.cambridgeconnect.tidal.models.AlbumDataSet;
import com.miretro.cambridgeconnect.tidal.models.AlbumItem;
import com.miretro.cambridgeconnect.tidal.models.AlbumItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.models.ArtistCollection;
import com.miretro.cambridgeconnect.tidal.models.ArtistItem;
import com.miretro.cambridgeconnect.tidal.models.ArtistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.Genre;
import com.miretro.cambridgeconnect.tidal.models.Mood;
import com.miretro.cambridgeconnect.tidal.models.Playlist;
import com.miretro.cambridgeconnect.tidal.models.PlaylistDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItem;
import com.miretro.cambridgeconnect.tidal.models.PlaylistItemDataSet;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTrack;
import com.miretro.cambridgeconnect.tidal.models.PlaylistTrackDataSet;
import com.miretro.cambridgeconnect.tidal.models.Track;
import com.miretro.cambridgeconnect.tidal.models.TrackDataSet;
import com.miretro.cambridgeconnect.tidal.sdk.AlbumArtUtils;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.miretro.cambridgeconnect.tidal.widgets.WimpLinkInfo;
import com.google.gson.Gson;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper functions used to build list items from the Tidal models and to launch playback and detail screens
 *
 */
public class HelperUtils {

    /**
     * Sends the item off to the queue to handle the playback of the ExtraItem
     * If an alternative item is given it is used instead of the selected item, unless the chosen queue option is 104
     * The given id is converted into the queue option used for the playback
     */
    public static void launchPlayback(Context context, ExtraItem selectedItem, ExtraItem altItem, String playFromId, int audioDefinition) {

        // Converts the audio definition into a queue option first, because the choice of item
        // below depends on it.
        int selectedOption = QueueUtils.convertItemIdToQueueOption(audioDefinition);
        ExtraItem item = selectedItem;
        // Option 104 always plays the selected item, even when an alternative is given. For any
        // other option a non-null altItem takes its place.
        if (altItem != null && selectedOption != 104) {
            item = altItem;
        }
        // When both items are null, nothing is queued and the connected server UDN is left
        // unchanged.
        if (item != null) {

            // If there was a playFromId passed in then we have to add that to the action
            String actionName = "";
            String playFromIdUrl = "";

            // When no playFromId is given, the queue receives an empty string rather than null.
            if (playFromId != null)
                playFromIdUrl =  "play-from-id:" + playFromId;

            // An item type outside these four cases, such as a mood or genre, leaves actionName
            // empty. That empty string is still stored as the UDN and the item is still queued.
            switch (item.getItemType()) {
                case TRACK_EXTRA_ITEM:
                    actionName = "tidal:track";
                    break;
                case ALBUM_EXTRA_ITEM:
                    actionName = "tidal:album";
                    break;
                case PLAYLIST_EXTRA_ITEM:
                    actionName = "tidal:playlist";
                    break;
                case ARTIST_EXTRA_ITEM:
                    actionName = "tidal:artist";
                    break;
            }

            // Store which kind of Tidal content is being played as the connected server UDN
            SMApplication.getInstance().setConnectedServerUdn(actionName);

            QueueUtils.addToQueueWithQueueFolderActionForTidal(context, selectedOption, item.getDidlJson(), playFromIdUrl);
        }
    }

    /**
     * Takes an ExtraItem and an action string and sends a local broadcast which the receiver responsible for drawing the detail screen will pick up to get the ExtraItem and then draw the view.
     * We pass the item so that the receiver already has the data in hand to draw the first level of the view.
     */
    public static void launchContentDetails(LocalBroadcastManager localBroadcastManager, String actionName, ExtraItem selectedItem) {
        // A null item sends no broadcast, so the detail screen never opens.
        if (selectedItem != null) {
            Intent intent = new Intent(actionName);
            // Receivers must read the item back with this exact extra key.
            intent.putExtra("com.miretro.cambridgeconnect.tidal.extra.selected_item", selectedItem);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns an empty list when the data set holds no album list. The data set itself must not be
     * null.
     */
    public static ArrayList<ListItem> getListItemsFromAlbumDataSet(AlbumDataSet albums, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (albums.getAlbums() != null) {
            for(Album album : albums.getAlbums()) {
                // For every item that is an Album
                ListItem<ExtraItem> listItem = getListItemFromAlbum(album, rowLayoutType);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * Unwraps each AlbumItem to its Album. A null entry or a null inner album throws in
     * getListItemFromAlbum.
     */
    public static ArrayList<ListItem> getListItemsFromAlbumItemDataSet(AlbumItemDataSet albums, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (albums.getAlbums() != null) {
            for(AlbumItem albumItem : albums.getAlbums()) {
                // For every item that is an Album
                Album album = albumItem.getAlbum();
                ListItem<ExtraItem> listItem = getListItemFromAlbum(album, rowLayoutType);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * Unwraps each ArtistItem to its Artist. A null entry or a null inner artist throws when the
     * row is built.
     */
    public static ArrayList<ListItem> getListItemsFromArtistItemDataSet(ArtistItemDataSet artists, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (artists.getArtistItems() != null) {
            for(ArtistItem artistItem : artists.getArtistItems()) {
                // For every item that is an Artist
                Artist artist = artistItem.getArtist();
                ListItem<ExtraItem> listItem = getListItemFromArtist(artist, rowLayoutType);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * Returns an empty list when the collection holds no artist list. Unlike the track builders,
     * null entries are not skipped.
     */
    public static ArrayList<ListItem> getListItemsFromArtistCollection(ArtistCollection artists, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (artists.getArtists() != null) {
            for(Artist artist : artists.getArtists()) {
                // For every item that is an Artist
                ListItem<ExtraItem> listItem = getListItemFromArtist(artist, rowLayoutType);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * A Context is needed so that creator text can fall back to localized strings.
     */
    public static ArrayList<ListItem> getListItemsFromPlaylistDataSet(PlaylistDataSet playlists, RowLayoutTypeEnum rowLayoutType, Context context) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (playlists.getPlaylists() != null) {
            for(Playlist playlist : playlists.getPlaylists()) {
                // For every item that is a Playlist
                ListItem<ExtraItem> listItem = getListItemFromPlaylist(playlist, rowLayoutType, context);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * Unwraps each PlaylistItem to its Playlist. A null entry or a null inner playlist throws when
     * the row is built.
     */
    public static ArrayList<ListItem> getListItemsFromPlaylistItemDataSet(PlaylistItemDataSet playlists, RowLayoutTypeEnum rowLayoutType, Context context) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (playlists.getPlaylistItems() != null) {
            for(PlaylistItem playlistItem : playlists.getPlaylistItems()) {
                // For every item that is a Playlist
                Playlist playlist = playlistItem.getPlaylist();
                ListItem<ExtraItem> listItem = getListItemFromPlaylist(playlist, rowLayoutType, context);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    /**
     * Null tracks and tracks that are not stream ready are dropped, so the result can be shorter
     * than the input.
     */
    public static ArrayList<ListItem> getListItemsFromTrackDataSet(TrackDataSet tracks, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (tracks.getTracks() != null) {
            for(Track track : tracks.getTracks()) {
                // For every item that is a Track, only stream ready tracks are listed
                if (track != null && track.isStreamReady()) {
                    ListItem<ExtraItem> listItem = getListItemFromTrack(track, rowLayoutType);
                    listItems.add(listItem);
                }
            }
        }
        return listItems;
    }

    /**
     * Same filtering as the track data set, with an extra null check on the wrapped track.
     */
    public static ArrayList<ListItem> getListItemsFromPlaylistTrackDataSet(PlaylistTrackDataSet tracks, RowLayoutTypeEnum rowLayoutType) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        if (tracks.getTracks() != null) {
            for(PlaylistTrack playlistTrack : tracks.getTracks()) {
                // For every item that is a PlaylistTrack
                // We grab that from inside of the PlaylistTrack model, so we need to ensure that it is not null before doing our other null checks
                if (playlistTrack != null && playlistTrack.getTrack() != null) {
                    Track track = playlistTrack.getTrack();
                    if (track.isStreamReady()) { // Only stream ready tracks are listed
                        ListItem<ExtraItem> listItem = getListItemFromTrack(track, rowLayoutType);
                        listItems.add(listItem);
                    }
                }
            }
        }
        return listItems;
    }

    /**
     * Takes the albums and the rowLayoutType and creates a ListItem object from them.
     *
     * @param album the Tidal model for a logical Album.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    public static ListItem<ExtraItem> getListItemFromAlbum(Album album, RowLayoutTypeEnum rowLayoutType) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);
        listItem.setTitle(album.getTitle());
        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(album.getCover(), AlbumArtUtils.AlbumSize.SIZE_160x160));
        // Both lists stay null when the album has no artists. ExtraItem then receives null rather
        // than empty lists.
        ArrayList<String> artistList = null;
        ArrayList<Integer> artistIdList = null;
        if (album.getArtists() != null) {
            artistList = new ArrayList<>();
            artistIdList = new ArrayList<>();
            for (Artist artist : album.getArtists()) {
                artistList.add(artist.getName());
                artistIdList.add(artist.getId());
            }
        }
        // Check for an aggregate list of artists and build the subtitle string from them, otherwise use the artistName from the album object
        if (artistList != null && artistList.size() > 0) {
            StringBuilder subTitle = new StringBuilder();
            for (int i = 0; i < artistList.size(); i++) {
                subTitle.append(artistList.get(i));
                // Check if there is more than one artist and then only apppend the comma if this is not the last artist in the list
                if (artistList.size() != 1 && i < artistList.size()-1) {
                    subTitle.append(", ");
                }
            }
            listItem.setSubTitle(subTitle.toString());
        } else {
            // With no artists and a blank artistName, the subtitle is never set.
            if (album.getArtistName() != null && !album.getArtistName().contentEquals("")) {
                listItem.setSubTitle(album.getArtistName());
            }
        }

        // Total count is the number of tracks, or the number of videos if the album has no tracks
        int totalCount = album.getNumberOfTracks() > 0 ? album.getNumberOfTracks() : album.getNumberOfVideos();

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(String.valueOf(album.getId()), album.getTitle(), ExtraItem.ExtraItemType.ALBUM_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(album.getCover(), AlbumArtUtils.AlbumSize.SIZE_320x320), artistIdList, artistList, totalCount, new Gson().toJson(album));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * Takes the artist and the rowLayoutType and creates a ListItem object from them.
     *
     * @param artist the Tidal model for a logical Artist.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    public static ListItem<ExtraItem> getListItemFromArtist(Artist artist, RowLayoutTypeEnum rowLayoutType) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);
        listItem.setTitle(artist.getName());

        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(artist.getPicture(), AlbumArtUtils.ArtistSize.SIZE_160x160));

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(String.valueOf(artist.getId()), artist.getName(), null, ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(artist.getPicture(), AlbumArtUtils.ArtistSize.SIZE_320x320), new Gson().toJson(artist));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * Takes the playlist and the rowLayoutType and creates a ListItem object from them.
     *
     * @param playlist the Tidal model for a logical Playlist.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    private static ListItem<ExtraItem> getListItemFromPlaylist(Playlist playlist, RowLayoutTypeEnum rowLayoutType, Context context) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);

        // Use the creator name if there is one, otherwise describe the creator from the playlist type
        String creatorString;
        // A non-null creator name wins. Otherwise the type "USER" shows the localized "by me"
        // string and any other type shows the "by Tidal" string. A null type throws here.
        if (playlist.getCreator() != null && playlist.getCreator().getName() != null)
            creatorString = playlist.getCreator().getName();
        else if (playlist.getType().equals("USER"))
            creatorString = context.getString(R.string.tidal_created_by_me);
        else
            creatorString = context.getString(R.string.tidal_created_by_tidal);

        listItem.setTitle(playlist.getTitle());
        listItem.setSubTitle(creatorString);
        // Playlist images are 3:2, 160x107 for the row and 320x214 below.
        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(playlist.getImage(), AlbumArtUtils.PlaylistSize.SIZE_160x107));
        ArrayList<String> subtitleItemList = null;
        ArrayList<Integer> subtitleItemNameIds = null;
        // The lists are built only when a creator exists, even one with a null name. In that case
        // they hold the fallback string paired with the creator id.
        if (playlist.getCreator() != null) {
            subtitleItemList = new ArrayList<>();
            subtitleItemNameIds = new ArrayList<>();
            subtitleItemList.add(creatorString);
            subtitleItemNameIds.add(playlist.getCreator().getId());
        }

        // Total count is the number of tracks, or the number of videos if the playlist has no tracks
        int totalCount = playlist.getNumberOfTracks() > 0 ? playlist.getNumberOfTracks() : playlist.getNumberOfVideos();

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(playlist.getUuid(), playlist.getTitle(), ExtraItem.ExtraItemType.PLAYLIST_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(playlist.getImage(), AlbumArtUtils.PlaylistSize.SIZE_320x214), subtitleItemNameIds, subtitleItemList, totalCount, new Gson().toJson(playlist));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * Takes the track and the rowLayoutType and creates a ListItem object from them.
     *
     * @param track the Tidal model for a logical Track.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    private static ListItem<ExtraItem> getListItemFromTrack(Track track, RowLayoutTypeEnum rowLayoutType) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);
        listItem.setTitle(track.getTitle());
        ArrayList<String> artistList = null;
        if (track.getArtists() != null) {
            artistList = new ArrayList<>();
            for (Artist artist : track.getArtists()) {
                artistList.add(artist.getName());
            }
        }
        // Check for an aggregate list of artists and build the subtitle string from them, otherwise use the artistName from the track object
        if (artistList != null && artistList.size() > 0) {
            StringBuilder subTitle = new StringBuilder();
            for (int i = 0; i < artistList.size(); i++) {
                subTitle.append(artistList.get(i));
                // Check if there is more than one artist and then only apppend the comma if this is not the last artist in the list
                if (artistList.size() != 1 && i < artistList.size()-1) {
                    subTitle.append(", ");
                }
            }
            listItem.setSubTitle(subTitle.toString());
        } else {
            if (track.getArtistName() != null && !track.getArtistName().contentEquals("")) {
                listItem.setSubTitle(track.getArtistName());
            }
        }

        // Use the cover if there is one, otherwise fall back to the image id
        String albumArtUrl;
        // An empty or null cover falls back to the image id, and both the row and the extra item
        // art use whichever was picked.
        if (StringUtils.isEmpty(track.getCover()))
            albumArtUrl = track.getImageId();
        else
            albumArtUrl = track.getCover();

        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(albumArtUrl, AlbumArtUtils.AlbumSize.SIZE_160x160));

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(String.valueOf(track.getId()), track.getTitle(), track.getArtistName(),ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(albumArtUrl, AlbumArtUtils.AlbumSize.SIZE_320x320), new Gson().toJson(track));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * Takes the Mood and the rowLayoutType and creates a ListItem object from them.
     *
     * @param mood the Tidal model for a logical Mood.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    public static ListItem<ExtraItem> getListItemFromMood(Mood mood, RowLayoutTypeEnum rowLayoutType) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);

        listItem.setTitle(mood.getName());
        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(mood.getImage(), AlbumArtUtils.MoodSize.SIZE_320x320));

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(mood.getName(), mood.getPath(), ExtraItem.ExtraItemType.MOOD_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(mood.getImage(), AlbumArtUtils.MoodSize.SIZE_320x320),new Gson().toJson(mood));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * Takes the Genre and the rowLayoutType and creates a ListItem object from them.
     *
     * @param genre the Tidal model for a logical Genre.
     * @param rowLayoutType the enum that tells the ListItem which of the custom views to use when displaying the ListItem
     * @return a single fully populated ListItem ready for display to the user
     */
    @NonNull
    public static ListItem<ExtraItem> getListItemFromGenre(Genre genre, RowLayoutTypeEnum rowLayoutType) {
        ListItem<ExtraItem> listItem = new ListItem<>(rowLayoutType);

        listItem.setTitle(genre.getName());
        listItem.setAlbumArtURI(AlbumArtUtils.getAlbumArtUrl(genre.getImage(), AlbumArtUtils.GenreSize.SIZE_320x320));

        // Set the extra info, which carries a serialized version of the object that we read from the TIDAL API
        ExtraItem extraItem = new ExtraItem(genre.getName(), genre.getPath(), ExtraItem.ExtraItemType.GENRE_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(genre.getImage(), AlbumArtUtils.GenreSize.SIZE_320x320),new Gson().toJson(genre));
        listItem.setExtraInfo(extraItem);

        return listItem;
    }

    /**
     * This is a static helper function to get a HeaderItem for representing a title/subtitle on a row in the grid layouts.
     * It will always set the title to whatever the titleRef points to and the subtitle to whatever the subtitleRef points to unless the subtitleRef = 0.
     * This function will also take care of creating the ListItem and setting the HeaderItem inside of that.
     *
     * @param res a reference to the Resources used to look up the strings.
     * @param titleRef a unique reference to the string resource used as the row title.
     * @param subTitleRef an optional string resource used as the row subtitle and it can be set to 0 if you don't need a subtitle on this row.
     * @return a ListItem holding the HeaderItem representing a single header row on the Grid layout.
     */
    @NonNull
    public static ListItem<HeaderItem> getGridHeaderItem(Resources res, int titleRef, int subTitleRef) {
        ListItem<HeaderItem> extra = new ListItem<>(RowLayoutTypeEnum.HEADER_TEXT);
        extra.setTitle(res.getString(titleRef));
        // A subtitle ref of 0 means no subtitle, so it is not looked up as a resource.
        extra.setSubTitle(subTitleRef == 0 ? null : res.getString(subTitleRef));
        // The raw resource ids are kept so the header can be matched or reloaded later.
        HeaderItem headerItem = new HeaderItem(titleRef, subTitleRef);
        extra.setExtraInfo(headerItem);
        return extra;
    }

    /**
     * This is a static helper function to get a HeaderItem for representing a title/subtitle on a row in the list layout.
     * It will always set the title to whatever the titleRef points to and the subtitle to whatever the subtitleRef points to unless the subtitleRef = 0.
     * This function will also take care of creating the ListItem and setting the HeaderItem inside of that.
     *
     * @param res a reference to the Resources used to look up the strings.
     * @param titleRef a unique reference to the string resource used as the row title.
     * @param subTitleRef an optional string resource used as the row subtitle and it can be set to 0 if you don't need a subtitle on this row.
     * @return a ListItem holding the HeaderItem representing a single header row on the List layout.
     */
    @NonNull
    public static ListItem<HeaderItem> getListHeaderItem(Resources res, int titleRef, int subTitleRef) {
        // The same as getGridHeaderItem, but with the list layout row type.
        ListItem<HeaderItem> line = new ListItem<>(RowLayoutTypeEnum.LIST_HEADER_TEXT);
        line.setTitle(res.getString(titleRef));
        line.setSubTitle(subTitleRef == 0 ? null : res.getString(subTitleRef));
        HeaderItem headerItem = new HeaderItem(titleRef, subTitleRef);
        line.setExtraInfo(headerItem);
        return line;
    }

    /**
     * Regex function to split a complex String into individual pieces
     *
     * @param sentence the string of text that may contain wimpLink tags
     * @return an arrayList of WimpLinkInfo objects, one for each wimpLink found in the text
     */
    @NonNull
    public static ArrayList<WimpLinkInfo> getClickSpannablesFromText(String sentence) {
        ArrayList<WimpLinkInfo> wimpLinkInfoList = new ArrayList<>();

        // Matches an optional run of letters, then a "[wimpLink" tag, up to the nearest
        // "[/wimpLink]" because the quantifier is lazy. Every match adds one WimpLinkInfo, so text
        // with no tags gives an empty list.
        Pattern p = Pattern.compile("[a-zA-Z]*\\[wimpLink[a-zA-Z0-9\\W\\u00C0-\\u017F]*?(\\[/wimpLink\\])");
        Matcher matcher = p.matcher(sentence);
        while (matcher.find()) {
            String wimpLinkText = matcher.group();
            String stringToLog = "Link: <" + wimpLinkText + ">";
            WimpLinkInfo wimpLinkInfo = new WimpLinkInfo();
            wimpLinkInfo.setWimpLink(wimpLinkText);
            if (wimpLinkText.contains("artistId=")) {
                // The first run of digits anywhere in the tag becomes the id, so a digit placed
                // before "artistId=" inside the tag would be taken instead.
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matchingNumbers = pattern.matcher(wimpLinkText);
                if (matchingNumbers.find()) {
                    String contentId = matchingNumbers.group();
                    stringToLog = stringToLog + ", ArtistId = " + contentId;
                    wimpLinkInfo.setContentId(contentId);
                    wimpLinkInfo.setContentType(WimpLinkInfo.CONTENT_TYPE.ARTIST);
                }
            }
            // This check is not an else branch, so a tag holding both keys ends up with the album
            // id and the ALBUM type, since this block runs second and overwrites.
            if (wimpLinkText.contains("albumId=")) {
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matchingNumbers = pattern.matcher(wimpLinkText);
                if (matchingNumbers.find()) {
                    String contentId = matchingNumbers.group();
                    stringToLog = stringToLog + ", AlbumId = " + contentId;
                    wimpLinkInfo.setContentId(contentId);
                    wimpLinkInfo.setContentType(WimpLinkInfo.CONTENT_TYPE.ALBUM);
                }
            }
            // If the wimpLink has a content id in it then take the content text between the brackets
            if (wimpLinkText.contains("albumId=") || wimpLinkText.contains("artistId")) {
                // Takes the first "]...[" span, which is the link text between the opening tag and
                // "[/wimpLink]". The surrounding brackets are then cut off with substring(1,
                // length - 1).
                Pattern contentNamePattern = Pattern.compile("\\][a-zA-Z0-9\\u00C0-\\u017F\\W]+\\[");
                Matcher matchingContent = contentNamePattern.matcher(wimpLinkText);
                if (matchingContent.find()) {
                    String content = matchingContent.group().substring(1, matchingContent.group().length() - 1);
                    stringToLog = stringToLog + ", Content = " + content;
                    wimpLinkInfo.setContent(content);
                }
            }
            if (wimpLinkText.contains("image=")) {
                int index = wimpLinkText.indexOf("image=");
                // Six is the length of "image=", so the search starts right after the key. Only
                // the first run of letters, digits and hyphens is kept, which stops at a closing
                // bracket or quote.
                String imageIdString = wimpLinkText.substring(index + 6);
                Pattern contentNamePattern = Pattern.compile("[a-zA-Z0-9\\-]+");
                Matcher matchingContent = contentNamePattern.matcher(imageIdString);
                if (matchingContent.find()) {
                    String imageId = matchingContent.group();
                    stringToLog = stringToLog + ", Image = " + imageId;
                    wimpLinkInfo.setImageId(imageId);
                }
            }
            wimpLinkInfoList.add(wimpLinkInfo);
            // The one-argument Logger.d discards its message, so building stringToLog has no
            // visible effect.
            Logger.d(stringToLog);
        }
        return wimpLinkInfoList;
    }

    public static void openURLinBrowser(Context mContext, String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent. ACTION_VIEW, webpage);
        // The browser is started only when some activity can handle ACTION_VIEW for this URI.
        // Otherwise the call does nothing.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
        }
    }
}
