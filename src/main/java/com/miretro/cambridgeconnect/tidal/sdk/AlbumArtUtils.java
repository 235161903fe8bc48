/*
 * Builds JPEG image addresses from an image id and a size label. Six enums, one for each kind of
 * picture (album, artist, user, mood, genre and playlist), hold the fixed "WIDTHxHEIGHT" labels
 * allowed for that kind. They all expose these labels through the shared getSize contract, so the
 * single builder getAlbumArtUrl accepts a value from any of them. The builder turns the
 * dash-separated id into path segments, then appends the chosen label and a .jpg extension.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

public class AlbumArtUtils {

    
    /**
     * Common contract that lets one address builder take a size from any enum below; getSize
     * returns the final path segment, which is placed just before ".jpg".
     */
    private interface GetImageSize {
        String getSize();
    }

    /**
     * Square album cover sizes; each label repeats the constant's name without the SIZE_ prefix,
     * e.g. SIZE_640x640 gives "640x640".
     */
    public enum AlbumSize implements GetImageSize {
        SIZE_80x80("80x80"),
        SIZE_160x160("160x160"),
        SIZE_320x320("320x320"),
        SIZE_640x640("640x640"),
        SIZE_750x750("750x750"),
        SIZE_1080x1080("1080x1080"),
        SIZE_1280x1280("1280x1280");

        private final String mSize;

        AlbumSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }
        
    }

    /**
     * Artist picture sizes mix square and wide shapes, e.g. 750x500 beside 750x750, so a caller
     * picks the shape as well as the resolution.
     */
    public enum ArtistSize implements GetImageSize {
        SIZE_160x107("160x107"),
        SIZE_160x160("160x160"),
        SIZE_320x214("320x214"),
        SIZE_320x320("320x320"),
        SIZE_480x480("480x480"),
        SIZE_640x428("640x428"),
        SIZE_640x640("640x640"),
        SIZE_750x500("750x500"),
        SIZE_750x750("750x750"),
        SIZE_1024x256("1024x256"),
        SIZE_1080x720("1080x720");

        private final String mSize;

        ArtistSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }
        
    }

    public enum UserSize implements GetImageSize {
        SIZE_100x100("100x100"),
        SIZE_210x210("210x210"),
        SIZE_600x600("600x600");

        private final String mSize;

        UserSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }
        
    }

    /**
     * Mood sizes include very wide banner shapes such as 2560x500 alongside small squares.
     */
    public enum MoodSize implements GetImageSize {
        SIZE_320x320("320x320"),
        SIZE_342x342("342x342"),
        SIZE_426x426("426x426"),
        SIZE_540x540("540x540"),
        SIZE_640x103("640x103"),
        SIZE_1024x165("1024x165"),
        SIZE_1080x375("1080x375"),
        SIZE_1080x420("1080x420"),
        SIZE_1200x416("1200x416"),
        SIZE_1536x400("1536x400"),
        SIZE_1600x555("1600x555"),
        SIZE_1920x375("1920x375"),
        SIZE_2048x330("2048x330"),
        SIZE_2048x400("2048x400"),
        SIZE_2560x500("2560x500");

        private final String mSize;

        MoodSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }
        
    }

    public enum GenreSize implements GetImageSize {
        SIZE_220x146("220x146"),
        SIZE_320x320("320x320"),
        SIZE_400x266("400x266"),
        SIZE_460x306("460x306"),
        SIZE_480x320("480x320"),
        SIZE_533x355("533x355"),
        SIZE_540x360("540x360"),
        SIZE_640x215("640x215"),
        SIZE_640x426("640x426"),
        SIZE_1024x256("1024x256"),
        SIZE_1080x270("1080x270"),
        SIZE_1080x540("1080x540"),
        SIZE_1080x590("1080x590"),
        SIZE_1200x600("1200x600"),
        SIZE_1496x502("1496x502"),
        SIZE_1536x687("1536x687"),
        SIZE_1600x800("1600x800"),
        SIZE_1920x375("1920x375"),
        SIZE_2008x502("2008x502"),
        SIZE_2048x512("2048x512"),
        SIZE_2048x687("2048x687"),
        SIZE_2560x500("2560x500");

        private final String mSize;

        GenreSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }

    }

    /**
     * Playlist sizes are all wide, at or near a 3:2 ratio, e.g. 480x320 and 1080x720.
     */
    public enum PlaylistSize implements GetImageSize {
        SIZE_160x107("160x107"),
        SIZE_320x214("320x214"),
        SIZE_480x320("480x320"),
        SIZE_640x428("640x428"),
        SIZE_750x500("750x500"),
        SIZE_1080x720("1080x720");

        private final String mSize;

        PlaylistSize(String size) {
            mSize = size;
        }

        @Override
        public String getSize() {
            return mSize;
        }
        
    }

    /**
     * Returns null for a null id instead of throwing. Example: id "ab-cd-ef" with
     * AlbumSize.SIZE_320x320 gives the images base address followed by "ab/cd/ef/320x320.jpg".
     */
    public static String getAlbumArtUrl(String imageUrl, GetImageSize size) {
        if (imageUrl == null) {
            return null;
        }
        String hrefUrl = "http://resources.tidal.com/images/";
        // Every '-' becomes '/', so each dash-separated part of the id becomes one directory
        // level.
        hrefUrl += imageUrl.replace("-", "/");
        
        String sizeString = size.getSize();
        if(sizeString == null) {
            throw new IllegalArgumentException("Image size ["+size+"] not valid.");
        }

        // The separator is added here because the id itself carries no trailing slash.
        hrefUrl += "/";
        hrefUrl += sizeString;
        hrefUrl += ".jpg";

        return hrefUrl;
    }
}
