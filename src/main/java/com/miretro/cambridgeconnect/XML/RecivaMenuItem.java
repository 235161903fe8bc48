/*
 * Holds one menu entry parsed from the menu XML and carries it between Android components as a
 * Parcelable. Its item kind and DIDL class are enums that parcel themselves as their ordinal.
 * recivaItemTypeForString maps the type strings from the XML onto the item kind. writeToParcel and
 * readFromParcel must list the fields in the same order, because a Parcel is read back in sequence
 * with no field names.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Menu item object Used to store menu items parsed from the menu XML
 * Document
 *
 */
public class RecivaMenuItem implements Parcelable {

    /**
     * Reciva Menu Item Type types
     */
    public static enum RecivaItemType implements Parcelable {

        RECIVA_ITEM_TYPE_MENU,
        RECIVA_ITEM_TYPE_DEFERRED,
        RECIVA_ITEM_TYPE_FUNCTION,
        RECIVA_ITEM_TYPE_STATION,
        RECIVA_ITEM_TYPE_UPNPDEVICE,
        RECIVA_ITEM_TYPE_DIDL,
        RECIVA_ITEM_TYPE_SEARCHCONTROL,
        RECIVA_ITEM_TYPE_TEXTINPUTCONTROL,
        RECIVA_ITEM_TYPE_BANNER,
        RECIVA_ITEM_TYPE_REQUIRESTEXT,
        RECIVA_ITEM_TYPE_SCRIPT;

        /**
         * Creates instances from a parcel
         */
        public static final Parcelable.Creator<RecivaItemType> CREATOR = new Parcelable.Creator<RecivaItemType>() {

            public RecivaItemType createFromParcel(Parcel in) {
                // The stored ordinal is turned back into a constant by its position in values(),
                // so the order of the constants is the parcel format. Inserting or reordering
                // constants changes which value an int decodes to, and an int outside 0 to 10
                // throws ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }

            public RecivaItemType[] newArray(int size) {

                return new RecivaItemType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());

        }

    }
    /**
     * Reciva Menu Item DIDL class types
     */
    public static enum DIDLClassType implements Parcelable {

        DIDL_CLASS_CONTAINER,
        DIDL_CLASS_MUSICALBUM,
        DIDL_CLASS_MUSICTRACK,
        DIDL_CLASS_UNCLASSIFIED;

        /**
         * Creates instances from a parcel
         */
        public static final Parcelable.Creator<DIDLClassType> CREATOR = new Parcelable.Creator<DIDLClassType>() {

            public DIDLClassType createFromParcel(Parcel in) {
                // Uses the same ordinal scheme as the item types; the valid ints here are 0 to 3.
                return values()[in.readInt()];
            }

            public DIDLClassType[] newArray(int size) {

                return new DIDLClassType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());

        }
    }
    public String itemName;
    public String albumArtUrl;
    public int itemId;
    public boolean isPlaying;
    public String iconName;
    public RecivaItemType itemType;
    public RecivaItemType itemDeferredType;
    public DIDLClassType DIDLClass;
    /**
     * Creates instances from a parcel
     */
    public static final Parcelable.Creator<RecivaMenuItem> CREATOR = new Parcelable.Creator<RecivaMenuItem>() {

        public RecivaMenuItem createFromParcel(Parcel in) {
            return new RecivaMenuItem(in);
        }

        public RecivaMenuItem[] newArray(int size) {

            return new RecivaMenuItem[size];
        }
    };

    /**
     * Only the strings are set explicitly; by Java defaults itemId starts at 0, isPlaying at false
     * and the enum fields at null.
     */
    public RecivaMenuItem() {

        this.itemName = null;
        this.albumArtUrl = null;
        this.iconName = null;

    }

    /**
     * Reached through CREATOR; the fields are filled in the order writeToParcel wrote them.
     */
    public RecivaMenuItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * returns the type of a reciva item from a string
     *
     * @param string item type
     * @return RecivaItemType enum
     */
    public RecivaItemType recivaItemTypeForString(String string) {

        // Any string not matched below, including an empty one, falls through to DIDL. For example
        // "station" gives STATION, but "Station" gives DIDL because equals is case-sensitive. A
        // null argument throws NullPointerException at the first equals.
        RecivaItemType itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_DIDL;

        if (string.equals("menu")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_MENU;
        } else if (string.equals("deferred")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_DEFERRED;
        } else if (string.equals("function")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_FUNCTION;
        } else if (string.equals("station")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_STATION;
        } else if (string.equals("upnp-device")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_UPNPDEVICE;
        } else if (string.equals("search-control")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_SEARCHCONTROL;
        } else if (string.equals("text-input-control")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_TEXTINPUTCONTROL;
        } else if (string.equals("requires-text")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_REQUIRESTEXT;
        } else if (string.equals("script")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_SCRIPT;
        } else if (string.equals("banner")) {
            itemTypeResult = RecivaItemType.RECIVA_ITEM_TYPE_BANNER;
        }
        return itemTypeResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(itemName);
        dest.writeString(albumArtUrl);
        dest.writeInt(itemId);
        dest.writeString(iconName);
        // writeParcelable records each enum's class name before its ordinal, so the read side
        // needs a class loader that can find that class. A null field is written as a null marker
        // and reads back as null.
        dest.writeParcelable(itemType, flags);
        dest.writeParcelable(itemDeferredType, flags);
        dest.writeParcelable(DIDLClass, flags);
        // The boolean goes out as one byte, 1 or 0, and is read back by comparing it with 1.
        dest.writeByte((byte) (isPlaying ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {

        // Reads mirror writeToParcel exactly: strings, the int, the three enums, then the byte.
        // Any mismatch shifts every later field.
        itemName = in.readString();
        albumArtUrl = in.readString();
        itemId = in.readInt();
        iconName = in.readString();
        itemType = in.readParcelable(RecivaItemType.class.getClassLoader());
        itemDeferredType = in.readParcelable(RecivaItemType.class.getClassLoader());
        DIDLClass = in.readParcelable(DIDLClassType.class.getClassLoader());
        isPlaying = in.readByte() == 1;
    }
}
