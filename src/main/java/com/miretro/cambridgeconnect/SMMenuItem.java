package com.miretro.cambridgeconnect;

import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.objects.Global;
import com.velrevo.platinum.SMUPnPServer;

/**
 * Class used to represent menu items by the side menu.
 * These menu items return a selected object ID - they will display children
 * of this.
 *
 */
public class SMMenuItem implements Comparable<SMMenuItem>
{
    /**
     * Selects which constructor branch runs and so what deviceInfo must be. UPNP_SERVER has no
     * case of its own and falls to default.
     */
    public enum SM_BROWSEABLE_TYPE
    {
        LOCAL_LIBRARY_PHONE,
        LOCAL_LIBRARY_TAB,
        UPNP_SERVER,
        SM_USB,
        TIDAL_RECOMMENDS,
        MY_TIDAL
    }
    /**
     * Returned by compareTo for items without userInfo, putting them ahead of the item they are
     * compared with.
     */
    private static final int TOP_COMPARABLE = -1;
    private static final int SM_USB_IMG = R.drawable.network_drive;
    private static final int UPNP_SERVER_IMG = R.drawable.network_drive_2;
    private static final int LOCAL_LIBRARY_PHONE_IMG = R.drawable.tablet_library;
    private static final int LOCAL_LIBRARY_TAB_IMG = R.drawable.tablet_library;
    private static final int TIDAL_IMG = com.miretro.cambridgeconnect.R.drawable.tidal_logo_without_title;

    public String menuTitle = null;
    private SM_BROWSEABLE_TYPE deviceType;
    private String friendlyName;
    private String objectID;
    private String deviceUDN;
    public int imageId;
    /**
     * Only changed through setExitItem. No constructor sets it.
     */
    private boolean isExitItem = false;
    private Global.MenuType menuType = null;

    /**
     * Generic object to allow different types of information dependent on type.
     * Used for api calls requiring friendly names of servers for example.
     */
    private Object userInfo = null;

    /**
     * If there is no known object ID, then this output parameter
     * will be null.
     *
     * @return The objectID of the Sub-menu browseable item
     */
    public String getObjectID() {
        return objectID;
    }

    public String getDeviceUDN() {
        return deviceUDN;
    }

    /**
     * Returns the friendly name of the device.
     * For example, stores the server name for UPnP servers
     *
     * @return a String with the friendly name of the server
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    public int getImageId() {
        return imageId;
    }

    public SM_BROWSEABLE_TYPE getDeviceType() {
        return deviceType;
    }

    public Object getUserInfo() {
        return userInfo;
    }

    public boolean isExitItem() {
        return isExitItem;
    }

    public void setExitItem(boolean exitItem) {
        isExitItem = exitItem;
    }


    /**
     * Initialise media side menu entry.
     * For example, initialise a server or local library menu sub-items.
     *
     * @param deviceType
     *            The type of the device to browse.
     *
     * @param deviceInfo
     *            An object that contains information about a particular internal
     *            device    (e.g. a DIDLItem object for SM_USB types etc.)
     */
    public SMMenuItem(final SM_BROWSEABLE_TYPE deviceType, final Object deviceInfo)
    {
        this.deviceType = deviceType;

        switch (this.deviceType)
        {
            case LOCAL_LIBRARY_PHONE:
            {
                this.imageId = LOCAL_LIBRARY_PHONE_IMG;
                this.menuTitle = (String)deviceInfo;
                this.friendlyName = (String)deviceInfo;
                break;
            }
            case LOCAL_LIBRARY_TAB:
            {
                this.imageId = LOCAL_LIBRARY_TAB_IMG;
                this.menuTitle = (String)deviceInfo;
                this.friendlyName = (String)deviceInfo;
                break;
            }
            case TIDAL_RECOMMENDS:
            case MY_TIDAL:
            {
                this.imageId = TIDAL_IMG;
                DIDLItem didl = (DIDLItem)deviceInfo;
                this.menuTitle = didl.title;
                this.friendlyName = didl.title;
                this.objectID = didl.id;
                break;
            }
            case SM_USB:
            {
                this.imageId = SM_USB_IMG;
                DIDLItem didl= (DIDLItem)deviceInfo;
                this.menuTitle = didl.title;
                this.friendlyName = didl.title;
                // A USB entry with a null or empty title is shown as "NO NAME" so the menu never
                // has a blank row.
                if (null==this.menuTitle || this.menuTitle.contentEquals("")) {
                    this.friendlyName = "NO NAME";
                    this.menuTitle = "NO NAME";
                }
                this.objectID = didl.id;
                // Any null along this chain (no application UPnP, no current device) is caught,
                // and the UDN is then left null.
                try {
                    this.deviceUDN = SMApplication.getInstance().getUPnP().getCurrentDevice().udn;
                }
                catch (NullPointerException e) {
                    this.deviceUDN = null;
                }

                break;
            }

            default:
            {
                /**
                 * UPnP server entry.
                 */
                this.imageId = UPNP_SERVER_IMG;
                    SMUPnPServer server = (SMUPnPServer)deviceInfo;
                    this.menuTitle = server.friendlyName;
                    this.friendlyName = server.friendlyName;
                    // Browsing a server starts from object ID "0", the root container.
                    this.objectID = "0";
                    this.deviceUDN = server.udn;
                    this.userInfo = deviceInfo;

                break;
            }

        }

    }

    /**
     * These constructors leave deviceType, friendlyName, objectID and deviceUDN null. Callers must
     * not expect the fields that the typed constructor fills.
     */
    public SMMenuItem(final String menuTitle, final int imageId, final Object deviceInfo)
    {
        this.imageId = imageId;
        this.menuTitle = menuTitle;
        this.userInfo = deviceInfo;
    }

    public SMMenuItem(final String menuTitle, final int imageId, final String deviceInfo)
    {
        this.menuTitle = menuTitle;
        this.userInfo = deviceInfo;
        this.imageId = imageId;
    }

    /**
     * Like the others, this leaves userInfo null, so the item sorts to the top in compareTo.
     */
    public SMMenuItem(final String menuTitle, final int imageId, final Global.MenuType type)
    {
        this.imageId = imageId;
        this.menuTitle = menuTitle;
        setMenuType(type);
    }

    public Global.MenuType getMenuType() {
        return menuType;
    }

    public void setMenuType(final Global.MenuType menuType) {
        this.menuType = menuType;
    }

    @Override
    public String toString() {
        return this.menuTitle;
    }

    /**
     * Items without userInfo sort ahead of items with it, and equal to each other. Otherwise
     * it orders by case-sensitive title, which needs a non-null menuTitle.
     */
    @Override
    public int compareTo(final SMMenuItem other) {
        if (null==this.userInfo) {
            return (null==other.userInfo) ? 0 : TOP_COMPARABLE;
        }
        if (null==other.userInfo) {
            return -TOP_COMPARABLE;
        }
        return this.menuTitle.compareTo(other.toString());
    }
}
