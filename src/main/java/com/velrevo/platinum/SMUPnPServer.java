/*
 * Holds a discovered media server's name, UDN, address and service list, and passes it between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor handle the
 * four fields in the same order: friendlyName, udn, ipAddress, services. Changing one method
 * requires the same change in the other.
 */
package com.velrevo.platinum;

import android.os.Parcel;
import android.os.Parcelable;

public class SMUPnPServer implements Parcelable{
    public String friendlyName;
    public String udn;
    public String ipAddress;
    public String[] services;
    
    /**
     * ipAddress and services start null, and a null string array survives the parcel round trip as
     * null.
     */
    public SMUPnPServer(String friendlyName, String udn){
    	this.udn = udn;
    	this.friendlyName = friendlyName;
    	this.ipAddress = null;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(friendlyName);
		dest.writeString(udn);
    	dest.writeString(ipAddress);
    	dest.writeStringArray(services);
	}
	
	public static final Parcelable.Creator<SMUPnPServer> CREATOR = new Parcelable.Creator<SMUPnPServer>() {

		@Override
		public SMUPnPServer createFromParcel(Parcel in) {
			return new SMUPnPServer(in);
		}

		@Override
		public SMUPnPServer[] newArray(int size) {
			return new SMUPnPServer[size];
		}
  };
	
	private SMUPnPServer(Parcel in){
    	friendlyName = in.readString();
    	udn = in.readString();
    	ipAddress = in.readString();
    	services = in.createStringArray();
    }
}
