/*
 * Holds the data of one browsable entry: ids, title, subtitle or subtitle lists, path, album art
 * URI, item type, a DIDL string in JSON form and an item count. Each constructor fills one
 * combination of these and sets the rest to null, or leaves the count at zero. The art URI and
 * both subtitle lists are final and have no setters. Being Serializable, it can be serialized only
 * when the lists it holds are serializable too.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import java.io.Serializable;
import java.util.List;

public class ExtraItem implements Serializable {
    /**
     * Fields not set by the chosen constructor stay null until a setter fills them.
     */
    private String             mId, mSubId, mTitle, mSubtitle, mPath;
    private final String       mAlbumArtURI;
    /**
     * Set only by the constructor taking subtitle lists; elsewhere it is null, so callers must
     * check before reading.
     */
    private final List<Integer>  mSubtitleIds;
    private final List<String> mSubtitles;
    private       ExtraItemType mItemType;
    private String      mDidlJson;
    /**
     * Only the constructor taking subtitle lists and setItemCount set this; the other constructors
     * leave it at 0.
     */
    private int         mItemCount;

    public ExtraItem(String id, String title, String subtitle, ExtraItemType itemType, String albumArtURI, String didlJson) {
        this.mId = id;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mAlbumArtURI = albumArtURI;
        this.mItemType = itemType;
        this.mDidlJson = didlJson;
        this.mSubId = null;
        this.mSubtitleIds = null;
        this.mSubtitles = null;
    }

    /**
     * Path-based entry: no id, sub id or subtitle, only title, path, type, art and DIDL string.
     */
    public ExtraItem(String title, String path, ExtraItemType itemType, String albumArtURI, String didlJson) {
        this.mTitle = title;
        this.mPath = path;
        this.mAlbumArtURI = albumArtURI;
        this.mItemType = itemType;
        this.mDidlJson = didlJson;
        this.mId = null;
        this.mSubId = null;
        this.mSubtitle = null;
        this.mSubtitles = null;
        this.mSubtitleIds = null;
    }

    /**
     * Like the first constructor, but with a sub id as well.
     */
    public ExtraItem(String id, String subId, String title, String subtitle, ExtraItemType itemType, String albumArtURI, String didlJson) {
        this.mId = id;
        this.mSubId = subId;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mAlbumArtURI = albumArtURI;
        this.mItemType = itemType;
        this.mDidlJson = didlJson;
        this.mSubtitleIds = null;
        this.mSubtitles = null;
    }

    /**
     * Fills the subtitle lists and item count; the single subtitle and sub id stay null.
     */
    public ExtraItem(String id, String title, ExtraItemType itemType, String albumArtURI, List<Integer> subtitleIds, List<String> subtitles, int itemCount, String didlJson) {
        this.mId = id;
        this.mTitle = title;
        this.mAlbumArtURI = albumArtURI;
        this.mSubtitleIds = subtitleIds;
        this.mSubtitles = subtitles;
        this.mItemType = itemType;
        this.mDidlJson = didlJson;
        this.mSubId = null;
        this.mSubtitle = null;
        this.mItemCount = itemCount;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getSubId() {
        return mSubId;
    }

    public void setSubId(String subId) {
        this.mSubId = subId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getAlbumArtURI() {
        return mAlbumArtURI;
    }

    public List<Integer> getSubtitleIds() {
        return mSubtitleIds;
    }

    public List<String> getSubtitles() {
        return mSubtitles;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public ExtraItemType getItemType() {
        return mItemType;
    }

    public void setItemType(ExtraItemType itemType) {
        this.mItemType = itemType;
    }

    public String getDidlJson() {
        return mDidlJson;
    }

    public void setDidlJson(String didlJson) {
        this.mDidlJson = didlJson;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setItemCount(int itemCount) {
        this.mItemCount = itemCount;
    }

    /**
     * Six kinds of entry, from track to mood.
     */
    public enum ExtraItemType {
        TRACK_EXTRA_ITEM,
        PLAYLIST_EXTRA_ITEM,
        ALBUM_EXTRA_ITEM,
        ARTIST_EXTRA_ITEM,
        GENRE_EXTRA_ITEM,
        MOOD_EXTRA_ITEM,
    }
}
