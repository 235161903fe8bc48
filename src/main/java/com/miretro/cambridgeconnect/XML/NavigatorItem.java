/*
 * Parsed state of one navigator: the list, busy item and last message start empty, while id,
 * status and menuWrapper start null.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.ArrayList;

public class NavigatorItem {
	
	public String navigatorId = null;
    public ArrayList<TextInputItem> textInputArray = new ArrayList<TextInputItem>(); 
    public BusyItem busyItem = new BusyItem();
    public String status = null;
    public LastMessageItem lastMessage = new LastMessageItem();
    public MenuWrapper menuWrapper = null;
    
    public NavigatorItem(){}
    
}
