/*
 * Parcelable holder for one parsed menu: its id, item count, deferred id, name and item list, so
 * it can be passed between Android components.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MenuWrapper implements Parcelable {
	
	public int menuId;
	/**
	 * Taken from the items count attribute, less any dropped function items, so it can differ from
	 * menuItems.size().
	 */
	public int itemsCount;
	public int deferredMenuId;
    public String menuName = null;
    public ArrayList<RecivaMenuItem> menuItems = new ArrayList<RecivaMenuItem>();
    
    public MenuWrapper(){}
    
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
	 * change together.
	 */
	private MenuWrapper(Parcel in) 
	{
		this.menuId = in.readInt();
		this.itemsCount = in.readInt();
		this.deferredMenuId = in.readInt();
		this.menuName = in.readString();
		in.readTypedList(this.menuItems, RecivaMenuItem.CREATOR);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(this.menuId);
		out.writeInt(this.itemsCount);
		out.writeInt(this.deferredMenuId);
		out.writeString(this.menuName);
		out.writeTypedList(this.menuItems);
	}
	
	public static final Parcelable.Creator<MenuWrapper> CREATOR
	    = new Parcelable.Creator<MenuWrapper>() {

		@Override
		public MenuWrapper createFromParcel(Parcel in) 
		{
			return new MenuWrapper(in);
		}

		@Override
		public MenuWrapper[] newArray(int size) 
		{
			return new MenuWrapper[size];
		}
	};
}
