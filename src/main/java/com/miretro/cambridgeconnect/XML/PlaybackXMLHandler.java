/*
 * Parses a device's playback-details XML with SAX into a PlaybackWrapper. startElement opens a
 * text buffer for elements whose text is wanted and copies attribute-only elements (stream,
 * station, format) straight into the wrapper. characters appends text while buffering, and
 * endElement converts the buffered text into wrapper fields. All writes go to
 * currentPlaybackWrapper, which is exposed through playbackWrapper only when playback-details
 * closes, so readers never see a half-filled report. buff and buffering are shared by the three
 * callbacks, so text elements are expected not to contain child elements: a child's start replaces
 * or nulls the buffer before the parent's endElement reads it.
 */
package com.miretro.cambridgeconnect.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlaybackXMLHandler extends DefaultHandler {


    /**
     * Shared text buffer; it is null whenever the last element started was not a text element.
     */
    StringBuffer buff = null;
    boolean buffering = false;
    /**
     * The last complete report. Before any playback-details element has closed, this is a default
     * wrapper whose state is CONNECTING and whose mode is null.
     */
    public PlaybackWrapper playbackWrapper = new PlaybackWrapper();
    /**
     * The wrapper being filled; the playlist subclass also replaces it for each entry.
     */
    PlaybackWrapper currentPlaybackWrapper = new PlaybackWrapper();

    // Formats a number of seconds as HH:MM:SS
    public String secondsToMinutes(int s){
        int hours = (s / 3600) % 24;
        int minutes = (s / 60) % 60;
        int seconds  = s % 60;
        String durationAsString = String.format("%02d:%02d:%02d",hours,minutes,seconds);
        return durationAsString;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)throws SAXException{

        // This check is separate from the chain below, so playback-details also reaches the final
        // else branch and clears the buffer.
        if (localName.equals("playback-details")  == true) {
            // Every report gets a fresh object, so the one already published is never changed.
            currentPlaybackWrapper = new PlaybackWrapper();
        }
        // Each element that opens a buffer here needs a matching branch in endElement that reads
        // it; otherwise its text is collected and then dropped.
        if (localName.equals("state")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("playback")){
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("login")){
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("active")){
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("playing")){
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("stream")) {
            // An id attribute takes precedence: streamType is set only when id is absent, so a
            // stream element that carries both keeps only the id.
            if( attributes.getValue("id") != null ) {
                currentPlaybackWrapper.streamId = attributes.getValue("id");
            }else{
                currentPlaybackWrapper.streamType = attributes.getValue("type");
            }
        } else if (localName.equals("station")) {
            // getValue returns null for an absent attribute, which replaces the empty-string
            // default of stationId.
            currentPlaybackWrapper.stationId = attributes.getValue("id");
            currentPlaybackWrapper.customMenuId = attributes.getValue("custommenuid");

        } else if (localName.equals("format")) {
            currentPlaybackWrapper.codec = attributes.getValue("codec");
            // All four attributes must be present; parseInt throws NumberFormatException on null
            // or non-numeric text, and a missing vbr throws when contentEquals is called on it.
            // vbr is true for any value other than "0".
            currentPlaybackWrapper.sampleRate = Integer.parseInt(attributes.getValue("sample-rate"));
            currentPlaybackWrapper.bitRate = Integer.parseInt(attributes.getValue("bit-rate"));
            currentPlaybackWrapper.bitDepth = Integer.parseInt(attributes.getValue("bit-depth"));
            currentPlaybackWrapper.vbr = !attributes.getValue("vbr").contentEquals("0");
        } else if (localName.equals("url")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("logo")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("playlist-entry")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if(localName.equals("metadata-string")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("artist")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("title")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("genre")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("album")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("album-art-url")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("duration")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("source-type")) {
            buff = new StringBuffer("");
            buffering = true;
        }else if (localName.equals("spotify-status")){
            buff = new StringBuffer();
            buffering = true;
        }else if (localName.equals("cast-status")){
            buff = new StringBuffer();
            buffering = true;
        }else if (localName.equals("cast-application")){
            buff = new StringBuffer();
            buffering = true;
        }else if (localName.equals("source-name")) {
            buff = new StringBuffer("");
            buffering = true;
        }else {

            // Clearing the buffer here stops whitespace between elements from being collected into
            // the next field.
            buff = null;
            buffering = false;
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        if (buffering == true) {
            buff.append(ch, start, length);
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("state")) {
            buffering = false;
            String currentState = buff.toString();
            currentPlaybackWrapper.state = currentPlaybackWrapper.playbackStateForString(currentState);

        } else if (localName.equals("playback")) {
            buffering = false;
            String currentState = buff.toString();
            currentPlaybackWrapper.state = currentPlaybackWrapper.playbackStateForString(currentState);
        } else if (localName.equals("playing")) {
            buffering = false;
            String currentState = buff.toString();
            // "1" becomes "Playing", which playbackStateForString does not list and so maps to
            // PLAYING through its default branch; any other text, including empty text, becomes
            // "Paused" and maps to PAUSED.
            if( currentState.equals("1")){
                currentState = "Playing";
            }else{
                currentState = "Paused";
            }
            currentPlaybackWrapper.state = currentPlaybackWrapper.playbackStateForString(currentState);
        }  else if (localName.equals("login")) {
            buffering = false;
            String login = buff.toString();

            // Only the exact text "1" counts as true; "true" or " 1" give false.
            if( login.equals("1")){
                currentPlaybackWrapper.login = true;
            }else {
                currentPlaybackWrapper.login = false;
            }
        } else if (localName.equals("active")) {
            buffering = false;
            String active = buff.toString();

            if( active.equals("1")){
                currentPlaybackWrapper.active = true;
            }else {
                currentPlaybackWrapper.active = false;
            }
        } else if (localName.equals("logo")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.logoUrl = tmpString.trim();
        } else if (localName.equals("artist")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.artist = tmpString.trim();
        } else if (localName.equals("title")) {
            buffering = false;
            String tmpString = buff.toString();
            // The same trimmed text goes into title and streamTitle: title drives
            // resolveSpotifyStatus, while streamTitle is what equals compares.
            currentPlaybackWrapper.title = tmpString.trim();
            currentPlaybackWrapper.streamTitle = tmpString.trim();
        } else if (localName.equals("genre")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.genre = tmpString.trim();
        } else if (localName.equals("album")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.album = tmpString.trim();
        } else if (localName.equals("url")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.streamUrl = tmpString.trim();
        } else if (localName.equals("metadata-string")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.metadataString = tmpString.trim();
        } else if (localName.equals("album-art-url")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.albumArtUrl = tmpString.trim();
        } else if (localName.equals("duration")) {
            buffering = false;
            String tmpString = buff.toString();
            // Empty or non-numeric text throws NumberFormatException out of the handler and ends
            // the parse.
            currentPlaybackWrapper.duration = Integer.parseInt(tmpString.trim());
        }else if (localName.equals("source-type")) {
            buffering = false;
            // The text is not trimmed, so whitespace around the number throws. Codes 2, 5 and 6
            // all give STREAMING, and unknown codes give NONE; for example, "7" gives TIDAL.
            // Spotify and cast are never set from this element.
            Integer sourceType = Integer.parseInt(buff.toString());
            switch (sourceType) {
                case 1: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_IRADIO;
                    break;
                case 2: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_STREAMING;
                    break;
                case 3: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_LOCALMEDIA;
                    break;
                case 4: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_UPNP;
                    break;
                case 5: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_STREAMING;
                    break;
                case 6: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_STREAMING;
                    break;
                case 7: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_TIDAL;
                    break;
                default: currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_NONE;
                    break;
            }
        }else if (localName.equals("spotify-status")){
            buffering = false;
            // Only the presence of the element matters; its text is ignored. Whichever of
            // source-type, spotify-status and cast-status closes last decides the mode.
            currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_SPOTIFY;
        }else if (localName.equals("cast-status")){
            buffering = false;
            currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_CHROME_CAST;
        }else if (localName.equals("cast-application")){
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.castApplication = tmpString.trim();
        } else if (localName.equals("source-name")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPlaybackWrapper.sourceName = tmpString.trim();
        } else if (localName.equals("playback-details")) {
            // A report with none of the three mode elements gets NONE, so every wrapper published
            // here has a non-null mode for equals and hashCode.
            if( currentPlaybackWrapper.playbackMode == null){
                currentPlaybackWrapper.playbackMode = PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_NONE;
            }
            // The reference is swapped rather than copied into, so a wrapper published earlier is
            // left as it was.
            playbackWrapper = currentPlaybackWrapper;
        }
    }
}
