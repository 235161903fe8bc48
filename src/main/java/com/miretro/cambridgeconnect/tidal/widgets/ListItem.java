package com.miretro.cambridgeconnect.tidal.widgets;

/**
 * One adapter row: the texts and art it shows, the row layout it uses and the item it stands for
 * (an ExtraItem for content, a HeaderItem for section headers).
 */
public class ListItem<T> {
    /**
     * Fixed at construction, because it decides which row view this item binds to.
     */
    private final RowLayoutTypeEnum mRowLayoutTypeEnum;
    private String mTitle;
    private String mSubTitle;
    private String mAlbumArtURI;
    /**
     * Type-specific payload. Callers check its class with instanceof before casting, as
     * PlaylistDetailsFragment does.
     */
    private T mExtraInfo;

    public ListItem(RowLayoutTypeEnum rowLayoutTypeEnum) {
        mRowLayoutTypeEnum = rowLayoutTypeEnum;
    }

    public RowLayoutTypeEnum getRowLayoutTypeEnum() {
        return mRowLayoutTypeEnum;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public String getAlbumArtURI() {
        return mAlbumArtURI;
    }

    public void setAlbumArtURI(String albumArtURI) {
        mAlbumArtURI = albumArtURI;
    }

    public T getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(T extraInfo) {
        mExtraInfo = extraInfo;
    }
}
