/*
 * Holds one snapshot of a device's playback report as public fields, which the XML handlers fill
 * in one element at a time. The fields cover mode, state, stream and station identifiers, track
 * metadata, audio format figures and Spotify and cast flags. playbackStateForString turns the
 * device's state text into a PlaybackState, and resolveSpotifyStatus derives both a SpotifyStatus
 * and a display string from mode, login, active and title. equals and hashCode compare only a
 * chosen subset of the fields, so two reports that differ only in, say, streamUrl or duration
 * count as equal.
 */
package com.miretro.cambridgeconnect.XML;

public class PlaybackWrapper {

    public static enum PlaybackMode {
        PLAYBACK_MODE_IRADIO, PLAYBACK_MODE_STREAMING, PLAYBACK_MODE_LOCALMEDIA, PLAYBACK_MODE_UPNP, PLAYBACK_MODE_SPOTIFY,
        PLAYBACK_MODE_TIDAL, PLAYBACK_MODE_CHROME_CAST, PLAYBACK_MODE_NONE
    }

    public static enum PlaybackState {
        PLAYBACK_STATE_STOPPED, PLAYBACK_STATE_PLAYING, PLAYBACK_STATE_CONNECTING, PLAYBACK_STATE_PAUSED, PLAYBACK_STATE_INACTIVE,
        PLAYBACK_STATE_IDLE, PLAYBACK_STATE_BUFFERING
    }

    public static enum SpotifyStatus {
        SPOTIFY_NOT_LOGGED_IN, SPOTIFY_AVAILABLE, SPOTIFY_READY_TO_PLAY, SPOTIFY_STATE_ACTIVE, SPOTIFY_STATE_UNAVAILABLE
    }

    /**
     * A new wrapper reports CONNECTING until a state, playback or playing element overwrites this;
     * playbackState falls back to STOPPED only if something assigns null here.
     */
    public PlaybackState state = PlaybackState.PLAYBACK_STATE_CONNECTING;

    /**
     * Only changes when resolveSpotifyStatus runs, which equals does on both compared objects.
     */
    public SpotifyStatus spotifyStatus = SpotifyStatus.SPOTIFY_STATE_UNAVAILABLE;

    /**
     * No default, so this stays null until a handler sets it; equals and hashCode both call
     * methods on it, so it must be non-null on the receiving side before either is used.
     */
    public PlaybackMode playbackMode;

    public String sourceName;

    public String title;

    public String streamId;

    public String stationId = "";

    public String streamType;

    public String streamUrl;

    public String customMenuId = "";

    /**
     * These strings start as empty rather than null so that equals and hashCode can call methods
     * on them directly; that holds only while nothing assigns null to them.
     */
    public String logoUrl = "";
    public String artist = "";
    public String genre = "";
    public String album = "";
    public String codec = "";
    /**
     * Of the format figures only bitRate takes part in equals and hashCode; a difference in
     * sampleRate, bitDepth or vbr leaves two wrappers equal.
     */
    public int sampleRate;
    public int bitRate;
    public int bitDepth;
    public boolean vbr;
    public String streamTitle = "";

    public String albumArtUrl = "";
    public int duration;
    public String metadataString;


    /* [Android: This is only valid for devices with Spotify (Connect) sources. True if Spotify user logged in] */
    public boolean login;

    /* [Android: This is only valid for devices with Spotify (Connect) sources. True if Spotify user active] */
    public boolean active;

    /* Name of the cast application reported by the device */
    public String castApplication;


    /**
     * Matching is exact and case-sensitive, and "Paused" and "PAUSED" are the only state with two
     * spellings; any text not listed, such as "Playing" or "playing", falls to the last branch and
     * gives PLAYING, and a null argument throws because equals is called on it.
     */
    public PlaybackState playbackStateForString(String stateAsString) {

        if (stateAsString.equals("Stopped")) {
            return PlaybackState.PLAYBACK_STATE_STOPPED;
        }else if (stateAsString.equals("Connecting")) {
            return PlaybackState.PLAYBACK_STATE_CONNECTING;
        }else if (stateAsString.equals("Paused") || stateAsString.equals("PAUSED")) {
            return PlaybackState.PLAYBACK_STATE_PAUSED;
        }else if (stateAsString.equals("PLAYING")) {
            return PlaybackState.PLAYBACK_STATE_PLAYING;
        }else if (stateAsString.equals("INACTIVE")) {
            return PlaybackState.PLAYBACK_STATE_INACTIVE;
        }else if (stateAsString.equals("IDLE")) {
            return PlaybackState.PLAYBACK_STATE_IDLE;
        }else if (stateAsString.equals("BUFFERING")) {
            return PlaybackState.PLAYBACK_STATE_BUFFERING;
        }else{
            return PlaybackState.PLAYBACK_STATE_PLAYING;
        }
    }

    /**
     * The mode check comes first, so login and active are ignored for any non-Spotify mode.
     * Example: mode SPOTIFY, login true, active false and title "Song" skip the first two branches
     * and the active branch, then find a non-empty title and give READY_TO_PLAY with "Ready to
     * play". An active session sets ACTIVE but returns empty text, the same text as a non-Spotify
     * mode.
     */
    public String resolveSpotifyStatus() {
        if (playbackMode != PlaybackWrapper.PlaybackMode.PLAYBACK_MODE_SPOTIFY) {
            spotifyStatus = SpotifyStatus.SPOTIFY_STATE_UNAVAILABLE;
            return "";
        } else if (!login) {
            spotifyStatus = SpotifyStatus.SPOTIFY_NOT_LOGGED_IN;
            return "Not Logged In";
        } else {
            if (active) {
                spotifyStatus = SpotifyStatus.SPOTIFY_STATE_ACTIVE;
                return "";
            } else {
                if (title == null || title.contentEquals("")) {
                    spotifyStatus = SpotifyStatus.SPOTIFY_AVAILABLE;
                    return "Available";
                } else {
                    spotifyStatus = SpotifyStatus.SPOTIFY_READY_TO_PLAY;
                    return "Ready to play";
                }
            }
        }
    }
    /**
     * Callers get a non-null state here even if the field has been set to null.
     */
    public PlaybackState playbackState(){
        if( state != null ) {
            return state;
        }else{
            return PlaybackState.PLAYBACK_STATE_STOPPED;
        }
    }


    /**
     * A null argument throws NullPointerException instead of returning false. The identity check
     * returns before any Spotify status is recomputed.
     */
    @Override
    public boolean equals(Object that){
        if (that == null)
        {
            throw new NullPointerException("Null Object");
        }
        if ( this == that )
            return true;

        /* Check to make sure we are comparing objects of the same type */
        if ( !(that instanceof PlaybackWrapper) ){
            return false;
        } else {
            PlaybackWrapper thatWrapper = (PlaybackWrapper) that;
            // Recomputes the Spotify status of both objects before comparing.
            resolveSpotifyStatus();
            thatWrapper.resolveSpotifyStatus();
            // Enum values are singletons, so comparing state and spotifyStatus by reference is
            // exact.
            if(state != thatWrapper.state){return false;}
            if(spotifyStatus != thatWrapper.spotifyStatus){return false;}
            if(!stationId.equals(thatWrapper.stationId)){return  false;}
            // Only this object's mode must be non-null; a null mode on the other side simply makes
            // equals return false.
            if(!playbackMode.equals(thatWrapper.playbackMode)){ return  false; }
            if(!artist.equals(thatWrapper.artist)){ return  false; }
            if(!streamTitle.equals(thatWrapper.streamTitle)){ return  false; }
            if(!genre.equals(thatWrapper.genre)){ return  false; }
            if(!album.equals(thatWrapper.album)){ return  false; }
            if(!albumArtUrl.equals(thatWrapper.albumArtUrl)){ return  false; }
            if(!codec.equals(thatWrapper.codec)){ return  false; }

            if(login != thatWrapper.login){ return  false; }
            if(active != thatWrapper.active){ return false; }
            if(bitRate != thatWrapper.bitRate){ return false; }

        }
        return true;
    }

    /**
     * Throws if state, spotifyStatus, playbackMode or any hashed string is null. Includes bitRate,
     * which equals also compares.
     */
    @Override
    public int hashCode(){
        // Starts from 17 and folds in each field by multiplying by 37 and adding, with bitRate
        // folded in before state. It reads spotifyStatus as last stored and does not call
        // resolveSpotifyStatus first. Enum hash codes are identity-based, so the result can differ
        // between runs of the program.
        int c = 17;
        int tempHash = state.hashCode();
        c = 37 * c + bitRate;
        c = 37 * c + tempHash;
        c = 37 * c + spotifyStatus.hashCode();
        c = 37 * c + stationId.hashCode();
        c = 37 * c + playbackMode.hashCode();
        c = 37 * c + artist.hashCode();
        c = 37 * c + streamTitle.hashCode();
        c = 37 * c + genre.hashCode();
        c = 37 * c + albumArtUrl.hashCode();
        c = 37 * c + album.hashCode();
        c = 37 * c + codec.hashCode();
        // Booleans are folded in as 1 or 0.
        c = 37 * c + (login ? 1 : 0);
        c = 37 * c + (active ? 1 : 0);
        return c;
    }

}
