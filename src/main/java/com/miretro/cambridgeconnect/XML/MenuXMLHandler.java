/*
 * SAX handler for menu responses that builds navigatorDictionary, one NavigatorItem per navigator
 * keyed by its id. Each holds busy state, status, text-input prompts, the last message and a menu.
 * Menu parsing runs through currentMenuWrapper: a menu or deferred start makes a fresh one, and
 * items resets its list and count. Each item adds a RecivaMenuItem built from its attributes, with
 * its text as the name, and the menu end publishes the wrapper as menuWrapper. One buffer serves
 * every text element, so text is read only when nothing else starts inside it. The navigator end
 * attaches whatever menuWrapper holds at that point, then stores the navigator.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuXMLHandler extends DefaultHandler {
    
    /**
     * Shared text buffer: each text element's start makes a new buffer and turns buffering on, and
     * its end reads the buffer.
     */
    StringBuffer buff = null;
    boolean buffering = false;
    /**
     * Navigator being filled; busy, status, text-input and last-message ends write into it.
     */
    NavigatorItem currentNavigatorItem = new NavigatorItem();
    public LastMessageItem currentLastMessageItem = new LastMessageItem();
    public TextInputItem currentTextInputItem = new TextInputItem();
    public BusyItem currentBusyItem = new BusyItem();
    RecivaMenuItem currentMenuItem = new RecivaMenuItem();
    /**
     * Menu being built; it is replaced at each menu or deferred start.
     */
    MenuWrapper currentMenuWrapper = new MenuWrapper();
    /**
     * Last menu whose end tag was seen; it starts as an empty wrapper, so a navigator closed
     * before any menu gets that empty one.
     */
    public MenuWrapper menuWrapper = new MenuWrapper();
    
    /**
     * Created only at a navigators start, which must precede every navigator end; a repeated id
     * replaces the earlier entry.
     */
    public Map<String,NavigatorItem> navigatorDictionary = null;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
    	if(localName.equals("navigators"))
    	{
    		this.navigatorDictionary = new HashMap<String,NavigatorItem>();
    	}
    	else if(localName.equals("navigator"))
    	{
    		currentNavigatorItem = new NavigatorItem();
    		currentNavigatorItem.navigatorId = attributes.getValue("id");
    	}
    	else if(localName.equals("busy"))
    	{ 
    		currentBusyItem = new BusyItem();
    		currentBusyItem.reason = attributes.getValue("reason");
    		buff = new StringBuffer(""); 
    		buffering = true; 
    	}
    	else if(localName.equals("status"))
    	{
    		buff = new StringBuffer(""); 
    		buffering = true; 
    	}
    	else if(localName.equals("last-message"))
    	{
    		currentLastMessageItem = new LastMessageItem();
            // The id attribute must be present and numeric; otherwise Integer.parseInt throws
            // NumberFormatException and parsing stops.
            currentLastMessageItem.Id = Integer.parseInt(attributes.getValue("id")); 
    		buff = new StringBuffer(""); 
    		buffering = true; 
    	}
    	else if(localName.equals("text-input"))
    	{
    		currentTextInputItem = new TextInputItem();
    		currentTextInputItem.uuid = attributes.getValue("uuid");
    		currentTextInputItem.prompt = attributes.getValue("prompt");
    		buff = new StringBuffer(""); 
    		buffering = true; 
    	}
    	else if(localName.equals("menu"))
    	{ 
    		currentMenuWrapper = new MenuWrapper();
    		// As with last-message, a missing or non-numeric id throws NumberFormatException.
    		currentMenuWrapper.menuId = Integer.parseInt(attributes.getValue("id")); 
    	}
    	else if(localName.equals("deferred"))
    	{
    		// A deferred element starts a fresh wrapper without an id; only a closing menu
    		// publishes a wrapper.
    		currentMenuWrapper = new MenuWrapper();
    	}
    	else if(localName.equals("item"))
    	{
    		currentMenuItem = new RecivaMenuItem();
    		
    		if(attributes.getValue("id") != null)
    		{
    			currentMenuItem.itemId = Integer.parseInt(attributes.getValue("id"));
    		}
    		
    		if(attributes.getValue("type") != null)
    		{
    			currentMenuItem.itemType = currentMenuItem.recivaItemTypeForString(attributes.getValue("type"));
    		}
    		
    		if(attributes.getValue("deferred-type") != null)
    		{
    			currentMenuItem.itemDeferredType = currentMenuItem.recivaItemTypeForString(attributes.getValue("deferred-type"));
    		}
    		
    		if(attributes.getValue("albumArtURI") != null)
    		{
    			currentMenuItem.albumArtUrl = attributes.getValue("albumArtURI");
    		}
    		
    		if(attributes.getValue("icon") != null)
    		{
    			currentMenuItem.iconName = attributes.getValue("icon");
    		}
    		
    		if(attributes.getValue("isPlaying") != null)
    		{
    			// Any number other than 1 clears the flag, so "0" and "2" both give false;
    			// non-numeric text throws NumberFormatException.
    			Integer isPlaying = Integer.parseInt(attributes.getValue("isPlaying"));
    			if(isPlaying.intValue() == 1)
    				currentMenuItem.isPlaying = true;
    			else
    				currentMenuItem.isPlaying = false;
    		}
    		
    		if(attributes.getValue("class") != null)
    		{
    			// Class names must match exactly: "object.container.album", for example, becomes
    			// UNCLASSIFIED, not CONTAINER; an absent class leaves the default.
    			if(attributes.getValue("class").equals("object.container.album.musicAlbum"))
				{
					currentMenuItem.DIDLClass = RecivaMenuItem.DIDLClassType.DIDL_CLASS_MUSICALBUM;
				}
    			else if(attributes.getValue("class").equals("object.item.audioItem.musicTrack"))
				{
					currentMenuItem.DIDLClass = RecivaMenuItem.DIDLClassType.DIDL_CLASS_MUSICTRACK;
				}
    			else if(attributes.getValue("class").equals("object.container"))
				{
					currentMenuItem.DIDLClass = RecivaMenuItem.DIDLClassType.DIDL_CLASS_CONTAINER;
				}
    			else
    			{
    				currentMenuItem.DIDLClass = RecivaMenuItem.DIDLClassType.DIDL_CLASS_UNCLASSIFIED;
    			}
    		}
    		
    		// The item's own text becomes its name at the item end.
    		buff = new StringBuffer(""); 
    		buffering = true;
    	}
    	else if(localName.equals("name"))
    	{
    		buff = new StringBuffer(""); 
    		buffering = true; 
    	}
    	else if(localName.equals("items"))
    	{
    		// A fresh list is made for each items element; without a count attribute, itemsCount
    		// keeps its current value.
    		currentMenuWrapper.menuItems = new ArrayList<RecivaMenuItem>();
    		
    		if(attributes.getValue("count") != null)
    			currentMenuWrapper.itemsCount = Integer.parseInt(attributes.getValue("count"));
    	}
    	else
    	{
            // Any other element stops buffering and drops the collected text.
            buff = null;
            buffering = false;
    	}
    }

    @Override
    public void characters(char[] ch, int start, int length){
    	
    	if(buffering)
    	{
            buff.append(ch, start, length);
    	}
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
        if(localName.equals("item"))
        {
            buffering = false;
            
            String currentBuffer = buff.toString();
            currentMenuItem.itemName = currentBuffer.trim();
            
            // Non-function items are always kept. Function items are kept only in menus named
            // Bitrate or Audio Format, and only if the name element closed before this item, since
            // menuName is read here.
            if(currentMenuItem.itemType != RecivaMenuItem.RecivaItemType.RECIVA_ITEM_TYPE_FUNCTION){
                currentMenuWrapper.menuItems.add(currentMenuItem);
            }
            //allow 'Audio Format' & 'Bitrate'
            else if("Bitrate".equals(currentMenuWrapper.menuName) || "Audio Format".equals(currentMenuWrapper.menuName))
            {
                currentMenuWrapper.menuItems.add(currentMenuItem);
            }
            //other function items are dropped
            else
            {
            	// The dropped item leaves the count too: count="5" with one dropped function item
            	// leaves itemsCount at 4.
            	currentMenuWrapper.itemsCount--;
            }
        }
        else if(localName.equals("name"))
        {
            buffering = false;
            
            String currentBuffer = buff.toString();
            currentMenuWrapper.menuName = currentBuffer.trim();
        }
        else if(localName.equals("menu"))
        { 
            // Publishes the finished menu so that later navigator ends can attach it.
            this.menuWrapper = currentMenuWrapper; 
        }
        else if(localName.equals("busy"))
        {
            buffering = false;
            
            String currentBuffer = buff.toString();
            // Busy text is kept untrimmed, unlike status and last-message text.
            currentBusyItem.status = currentBuffer;
            currentNavigatorItem.busyItem = currentBusyItem;
        }
        else if(localName.equals("status"))
        {
        	buffering = false;
        	   
        	String currentBuffer = buff.toString();
        	currentNavigatorItem.status = currentBuffer.trim();
        }
        else if(localName.equals("text-input"))
        {
        	// Adds the uuid and prompt read at the start tag to the current navigator's list, in
        	// document order.
        	currentNavigatorItem.textInputArray.add(currentTextInputItem);
        }
        else if(localName.equals("last-message"))
        {
        	buffering = false;
        	
        	String currentBuffer = buff.toString();
            currentLastMessageItem.message = currentBuffer.trim();
            currentNavigatorItem.lastMessage = currentLastMessageItem;
        }
        else if(localName.equals("last-message"))
        {
        	buffering = false;
            
            String currentBuffer = buff.toString();
            currentLastMessageItem.message = currentBuffer.trim();
            currentNavigatorItem.lastMessage = currentLastMessageItem;
        }
        else if(localName.equals("navigator"))
        {
        	// menuWrapper is the last menu closed anywhere in the document so far, not necessarily
        	// one inside this navigator.
        	currentNavigatorItem.menuWrapper = menuWrapper;
        	this.navigatorDictionary.put(currentNavigatorItem.navigatorId, currentNavigatorItem);
        }

    }

}
