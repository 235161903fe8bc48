/*
 * Mutable holder for a linked piece of content: its text, id, image id, a link string and whether
 * it is an artist or an album. Every field starts null and changes only through its setter; no
 * field is checked against or derived from another.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

public class WimpLinkInfo {

    private String mContent;
    private String mContentId;
    private String mImageId;
    private CONTENT_TYPE mContentType;
    private String mWimpLink;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getImageId() {
        return mImageId;
    }

    public void setImageId(String imageId) {
        mImageId = imageId;
    }

    public CONTENT_TYPE getContentType() {
        return mContentType;
    }

    public void setContentType(CONTENT_TYPE contentType) {
        mContentType = contentType;
    }

    public String getWimpLink() {
        return mWimpLink;
    }

    public void setWimpLink(String wimpLink) {
        mWimpLink = wimpLink;
    }

    /**
     * Only two content kinds exist; a null type means none was set.
     */
    public enum CONTENT_TYPE {
        ARTIST, ALBUM
    }
}
