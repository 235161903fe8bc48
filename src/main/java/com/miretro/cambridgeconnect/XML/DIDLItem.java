/*
 * Holds one DIDL-Lite object in mostly public fields and converts it in three ways. toString
 * serialises it to DIDL-Lite XML, writeToParcel and the private constructor write and rebuild it
 * field by field, and upnpClassForString and upnpClassToString map class strings to and from the
 * UPnPClass enum. containerType decides which element, attributes and children toString writes.
 * The Integer fields start at 0 so writeToParcel can unbox them.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class for storing parsed DIDL XML elements.
 * DIDL is a standard format used by UPnP.
 *
 * DIDLItems will either be a container or item (included as a
 * type variable).
 * DIDLItems have specific values for their object ID, title, UPnP class etc.
 * Some are shared by all UPnP items and others are only shared by 'container' or
 * 'item' DIDL types.
 *
 */
@SuppressWarnings("unused")
public class DIDLItem implements Parcelable
{
    /**
     * A regex character class negated by the leading ^, so a match is any single character outside
     * the listed ranges; in a Java string the two surrogate pairs form one range of supplementary
     * code points.
     */
    public static String XML_1_0_PATTERN = "[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]";

    /**
     * Different types of UPnP container.
     */
    public enum ContainerType
    {
        /**
         * toString writes a container element for CONTAINER and an item element for ITEM; ENTRY
         * and a null type also produce an item element, with only the non-null attributes.
         */
        UPNP_CONTAINER_CONTAINER, UPNP_CONTAINER_ITEM,UPNP_CONTAINER_ENTRY;
    }
    /**
     * Different types of UPnP class.
     */
    public enum UPnPClass
    {
        UPNP_CLASS_CONTAINER,
        UPNP_CLASS_CONTAINER_ALBUM,
        UPNP_CLASS_CONTAINER_GENRE,
        UPNP_CLASS_CONTAINER_PERSON,
        UPNP_CLASS_CONTAINER_STORAGE_FOLDER,
        UPNP_CLASS_MUSIC_ALBUM,
        UPNP_CLASS_MUSIC_TRACK,
        UPNP_CLASS_MUSIC_PLAYLIST,
        UPNP_CLASS_MUSIC_PLAYLIST_CONTAINER,
        /**
         * upnpClassForString falls back to this for any string it does not know, and
         * upnpClassToString writes it as storageFolder.
         */
        UPNP_CLASS_UNCLASSIFIED;
    }

    /**
     * Package-private with no setter in this class; a null value follows the same XML path as
     * ENTRY.
     */
    ContainerType containerType;
    public UPnPClass upnp_class;

    public String id; //IDS are shared by all children (items, containers etc).
    String parentID; //Items will have parent container ID's
    /**
     * Both start at 0, so toString writes "0" unless they are set to null; writeToParcel unboxes
     * them with writeInt, so a null here throws NullPointerException when parcelling.
     */
    Integer searchable = 0;
    Integer restricted = 0;

    /**
     * Only carried through the Parcel; toString does not serialise it.
     */
    Integer queueId = 0;
    public String title;
    public String artist;
    public String album;
    public String albumArtURI;
    public String genre;
    public String duration;
    public String resUri;

    private String creator;

	/**
	 * When both res and resUri are set, toString writes res as the res element text and ignores
	 * resUri.
	 */
	public String res;
    /**
     * These three are also unboxed by writeToParcel and must be non-null when parcelling.
     */
    public Integer discNumber = 0;
    public Integer originalTrackNumber = 0;
    public Integer numberOfAlbums = 0;

    /**
     * Parcelled but not used by toString, which writes a fixed MP3 protocolInfo attribute instead.
     */
    String protocolInfo;
    private String uri;

    public DIDLItem(){

    }
    /**
     * Converts from a UPnP class to its DIDL class string.
     *
     * @param inCls The UPnP class to convert
     */
    private String upnpClassToString(UPnPClass inCls)
    {
        String ret = null;

        // Null, PLAYLIST_CONTAINER and UNCLASSIFIED all fall through to storageFolder. For
        // example, "object.container.playlistContainer" parses to MUSIC_PLAYLIST_CONTAINER but is
        // written back as "object.container.storageFolder", while MUSIC_PLAYLIST is written as the
        // playlistContainer string.
        if(inCls == UPnPClass.UPNP_CLASS_CONTAINER)
            ret = "object.container";
        else if(inCls == UPnPClass.UPNP_CLASS_CONTAINER_STORAGE_FOLDER)
            ret = "object.container.storageFolder";
        else if(inCls == UPnPClass.UPNP_CLASS_CONTAINER_ALBUM)
            ret = "object.container.album";
        else if(inCls == UPnPClass.UPNP_CLASS_CONTAINER_GENRE)
            ret = "object.container.genre";
        else if(inCls == UPnPClass.UPNP_CLASS_CONTAINER_PERSON)
            ret = "object.container.person.musicArtist";
        else if(inCls == UPnPClass.UPNP_CLASS_MUSIC_TRACK)
            ret = "object.item.audioItem.musicTrack";
        else if(inCls == UPnPClass.UPNP_CLASS_MUSIC_ALBUM)
            ret = "object.container.album.musicAlbum";
        else if(inCls == UPnPClass.UPNP_CLASS_MUSIC_PLAYLIST)
            ret = "object.container.playlistContainer";
        else
            ret = "object.container.storageFolder";

        return ret;
    }

    /**
     * Converts from a String (as present in a 'didl_lite' xml file) to a UPnPClass enum.
     *
     * @param sz the String to convert (e.g. "object.container.storageFolder")
     */
    UPnPClass upnpClassForString(String sz)
    {
        UPnPClass ret = null;

        // sz must be non-null because equals is called on it. Several strings collapse to one
        // value: "object.container.genre.musicGenre" parses to CONTAINER_GENRE and is written back
        // as "object.container.genre", and plain audio items, broadcasts, playlist tracks and
        // "object.item.videoItem.movie" all become MUSIC_TRACK.
        if(sz.equals("object.container"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER;
        else if(sz.equals("object.container.storageFolder"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_STORAGE_FOLDER;
        else if(sz.equals("object.container.album"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_ALBUM;
        else if(sz.equals("object.container.genre"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_GENRE;
        else if(sz.equals("object.container.genre.musicGenre"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_GENRE;
        else if(sz.equals("object.container.person.musicArtist"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_PERSON;
        else if(sz.equals("object.container.person"))
            ret = UPnPClass.UPNP_CLASS_CONTAINER_PERSON;
        else if(sz.equals("object.item.audioItem.musicTrack"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else if(sz.equals("object.container.album.musicAlbum"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_ALBUM;
        else if(sz.equals("object.item.playlistItem"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_PLAYLIST;
        else if(sz.equals("object.container.playlistContainer"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_PLAYLIST_CONTAINER;
        else if(sz.equals("object.item.audioItem.playlist.musicTrack"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else if(sz.equals("object.item.audioItem"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else if(sz.equals("object.item.audioItem.musicTrack"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else if(sz.equals("object.item.videoItem.movie"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else if(sz.equals("object.item.audioItem.audioBroadcast"))
            ret = UPnPClass.UPNP_CLASS_MUSIC_TRACK;
        else
            ret = UPnPClass.UPNP_CLASS_UNCLASSIFIED;

        return ret;
    }

    /**
     * Serialises this DIDLItem to a DIDL-Lite XML string,
     * without the XML declaration.
     *
     */
    public String toString()
    {
        // The XML is built in memory by the platform pull serializer writing into a StringWriter,
        // so the result is only read after endDocument.
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xml.setOutput(writer);
            // The declaration written here is removed again at the end, so the returned string
            // starts at the DIDL-Lite tag.
            xml.startDocument("UTF-8", null);
            final String nsDIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
            final String nsUPnP = "urn:schemas-upnp-org:metadata-1-0/upnp/";
            final String nsDC = "http://purl.org/dc/elements/1.1/";
            // Prefixes must be set before startTag, so the upnp and dc namespaces are declared on
            // the DIDL-Lite root element and reused by its children.
            xml.setPrefix("upnp", nsUPnP);
            xml.setPrefix("dc", nsDC);
            // The root element uses the DIDL-Lite namespace; the container, item and res tags
            // below pass a null namespace.
            xml.startTag(nsDIDL, "DIDL-Lite");

            //Make correct type of 'container' or 'item'.
            if(containerType == ContainerType.UPNP_CONTAINER_CONTAINER)
            {
                //Put the object item attributes.
                xml.startTag(null, "container");
                // In the CONTAINER and ITEM branches, id and parentID are written without the null
                // checks that the fallback branch uses.
                xml.attribute(null, "id", id);
                xml.attribute(null, "parentID", parentID);
                if(null!=searchable)
                    xml.attribute(null, "searchable", searchable.toString());
                if(null!=restricted)
                    xml.attribute(null, "restricted", restricted.toString());
            }
            else if(containerType == ContainerType.UPNP_CONTAINER_ITEM)
            {
                //Put the object item attributes.
                xml.startTag(null, "item");
                xml.attribute(null, "id", id);
                xml.attribute(null, "parentID", parentID);

                if(null!=searchable)
                    xml.attribute(null, "searchable", searchable.toString());
                if(null!=restricted)
                    xml.attribute(null, "restricted", restricted.toString());
            } else {
                //Put the object item attributes.
                xml.startTag(null, "item");
                // Reached for ENTRY or a null containerType.
                if (null != id)
                    xml.attribute(null, "id", id);
                if (null != parentID)
                    xml.attribute(null, "parentID", parentID);
                if (null != searchable)
                    xml.attribute(null, "searchable", searchable.toString());
                if (null != restricted)
                    xml.attribute(null, "restricted", restricted.toString());
            }

            // Optional children are written in a fixed order (title, album, albumArtURI, artist),
            // each only when non-null; toString never writes genre, creator or the numeric fields.
            if (null != title)
            {
                //Put the item title.
                xml.startTag(nsDC, "title");
                xml.text(title);
                xml.endTag(nsDC, "title");
            }

            if (null != album)
            {
                //Put the album title.
                xml.startTag(nsUPnP, "album");
                xml.text(album);
                xml.endTag(nsUPnP, "album");
            }

            if (null != albumArtURI)
            {
                //Put the album art URI.
                xml.startTag(nsUPnP, "albumArtURI");
                xml.text(albumArtURI);
                xml.endTag(nsUPnP, "albumArtURI");
            }

            if (null != artist)
            {
                //Put the artist details.
                xml.startTag(nsUPnP, "artist");
                xml.text(artist);
                xml.endTag(nsUPnP, "artist");
            }

            //Put the object item class.
            if(containerType == ContainerType.UPNP_CONTAINER_CONTAINER)
            {
                xml.startTag(nsUPnP, "class");
                // Containers get only a class child after the metadata, with no res element.
                xml.text(upnpClassToString(upnp_class));
                xml.endTag(nsUPnP, "class");

                xml.endTag(null, "container");
            }else if(containerType == ContainerType.UPNP_CONTAINER_ITEM)
            {
                //Put the resource tag.
                xml.startTag(null, "res");
                if (null != duration)
                    xml.attribute(null, "duration", duration);

                // The same fixed MP3 value is used whatever the protocolInfo field holds.
                xml.attribute(null, "protocolInfo", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");

                // With both res and resUri null, the res element is written with no text.
                if (null != res)
                {
                    xml.text(res);
                } else if (null != resUri)
                {
                    xml.text(resUri);
                }
                xml.endTag(null, "res");

                xml.startTag(nsUPnP, "class");
                xml.text(upnpClassToString(upnp_class));
                xml.endTag(nsUPnP, "class");

                xml.endTag(null, "item");
            }
            else
            {
                //Put the resource tag.
                xml.startTag(null, "res");
                if (null != duration)
                    xml.attribute(null, "duration", duration);

                xml.attribute(null, "protocolInfo", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");

                if (null != res)
                {
                    xml.text(res);
                } else if (null != resUri)
                {
                    xml.text(resUri);
                }
                xml.endTag(null, "res");

                xml.startTag(nsUPnP, "class");
                xml.text(upnpClassToString(upnp_class));
                xml.endTag(nsUPnP, "class");

                xml.endTag(null, "item");
            }


            xml.endTag(nsDIDL, "DIDL-Lite");
            // endDocument flushes pending output into the writer, so the string must be taken
            // after it.
            xml.endDocument();

            // Strip the leading XML declaration (first 39 characters).
            return writer.toString().substring(39);

        }catch(Exception e)
        {
            // Any serializer or substring failure is wrapped, so callers of toString see only an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }




    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Fields are written in one fixed order that the Parcel constructor reads back in the same
        // order. Adding or reordering a field means changing both, otherwise every later field is
        // read into the wrong member.
        dest.writeString(this.id);
        dest.writeString(this.parentID);
        dest.writeInt(this.restricted);
        // Enums go through writeSerializable, so a null upnp_class or containerType comes back as
        // null.
        dest.writeSerializable(this.upnp_class);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.albumArtURI);
        dest.writeString(this.genre);
        dest.writeString(this.resUri);
        dest.writeString(this.duration);
        dest.writeString(this.protocolInfo);
        dest.writeString(this.res);
        dest.writeInt(this.discNumber);
        dest.writeInt(this.originalTrackNumber);
        dest.writeInt(this.numberOfAlbums);
        dest.writeInt(this.queueId);
        dest.writeString(this.uri);
        dest.writeString(this.creator);
        dest.writeInt(this.searchable);
        dest.writeSerializable(this.containerType);

    }

    /**
     * Private, so instances come from a Parcel only through CREATOR; each read matches the write
     * at the same position in writeToParcel.
     */
    private DIDLItem(Parcel in){
        this.id = in.readString();
        this.parentID = in.readString();
        this.restricted = in.readInt();
        this.upnp_class= (UPnPClass) in.readSerializable();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.albumArtURI = in.readString();
        this.genre = in.readString();
        this.resUri = in.readString();
        this.duration= in.readString();
        this.protocolInfo = in.readString();
        this.res = in.readString();
        this.discNumber = in.readInt();
        this.originalTrackNumber = in.readInt();
        this.numberOfAlbums = in.readInt();
        this.queueId = in.readInt();
        this.uri= in.readString();
        this.creator = in.readString();
        this.searchable = in.readInt();
        // containerType is read last because writeToParcel writes it last.
        this.containerType = (ContainerType) in.readSerializable();
    }

    /**
     * Android finds this static CREATOR field by name to unparcel DIDLItem objects, and uses
     * newArray for typed arrays of them.
     */
    public static final Creator<DIDLItem> CREATOR = new Creator<DIDLItem>() {
        @Override
        public DIDLItem createFromParcel(Parcel source) {
            return new DIDLItem(source);
        }

        @Override
        public DIDLItem[] newArray(int size) {
            return new DIDLItem[size];
        }
    };
}
