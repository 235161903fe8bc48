/*
 * Extends the playback parser to read one page of a playlist. Each playlist-entry becomes its own
 * PlaybackWrapper, keyed in PlaybackDetailsArray by the entry's numeric id. The entry's inner
 * elements go to the parent handler, which fills currentPlaybackWrapper. The array is kept across
 * parses on the same instance, so pages accumulate, and a playlist element's total attribute trims
 * surplus keys. Paging values are held as strings; count and total come from the playlist element,
 * while start is changed only through its setter.
 */
package com.miretro.cambridgeconnect.XML;

import android.util.SparseArray;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlaylistTrackDetailsXMLHandler extends PlaybackXMLHandler {

    protected String playlistStart="0";
    protected String playlistCount="16";
    /**
     * Stays null until set, and startElement parses the total attribute, which must therefore be
     * present on playlist.
     */
    protected String playlistTotal=null;
    public SparseArray<PlaybackWrapper> PlaybackDetailsArray = new SparseArray<>();

    public PlaylistTrackDetailsXMLHandler(){}

    public void setPlaylistStart(String start){
        this.playlistStart = start;
    }
    public void setPlaylistCount(String count){
        this.playlistCount = count;
    }
    public void setPlaylistTotal(String total){
        this.playlistTotal = total;
    }

    public String getPlaylistStart(){
        return this.playlistStart;
    }
    public String getPlaylistCount(){
        return this.playlistCount;
    }
    public String getPlaylistTotal(){
        return this.playlistTotal;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        if ( localName.contentEquals("playlist")) {
            this.playlistCount = attributes.getValue("count");
            this.playlistTotal = attributes.getValue("total");

            // Removes keys from intTotal through size minus 1. Example: with 20 stored entries and
            // a total of 16, keys 16 to 19 are removed; this clears the tail when keys run from 0
            // without gaps.
            int intSize = this.PlaybackDetailsArray.size();
            int intTotal = Integer.parseInt(this.playlistTotal);

            // Drop entries beyond the reported playlist total
            if(intSize > intTotal){
                for(int index = intTotal;intSize > index;index++){
                    this.PlaybackDetailsArray.remove(index);
                }
            }

        }else if(localName.contentEquals("playlist-entry")){
            // Each entry starts a fresh wrapper, and its id attribute is kept in streamId to serve
            // later as the array key.
            currentPlaybackWrapper = new PlaybackWrapper();
            currentPlaybackWrapper.streamId = attributes.getValue("id");
        } else {
            super.startElement(uri, localName, qName,attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.contentEquals("playlist-entry")) {
            // A missing or non-numeric id throws, and a repeated id replaces the earlier entry.
            // playbackMode is not defaulted on this path, so it stays null unless a mode element
            // appeared inside the entry.
            this.PlaybackDetailsArray.put(Integer.parseInt(currentPlaybackWrapper.streamId),currentPlaybackWrapper);
        } else {
            super.endElement(uri,localName, qName);
        }
    }
}
