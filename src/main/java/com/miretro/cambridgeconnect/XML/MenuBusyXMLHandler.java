/*
 * SAX handler that reads navigator busy states into navigatorDictionary, keyed by navigator id. A
 * navigator start creates the current NavigatorItem. A busy child records its reason attribute and
 * buffers its text as the status. The navigator end attaches the current BusyItem and stores the
 * item in the map.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuBusyXMLHandler extends DefaultHandler {
	
	StringBuffer buff = null;
	boolean buffering = false;
	NavigatorItem currentNavigatorItem = new NavigatorItem();
	public BusyItem currentBusyItem = new BusyItem();
    /**
     * Created only at a navigators start, which must come before any navigator closes; a repeated
     * id replaces the earlier entry.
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
    	else
    	{
            // Any other element stops buffering, so only text directly inside busy is kept.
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
    	if(localName.equals("busy"))
        {
            buffering = false;
            
            String currentBuffer = buff.toString();
            // Stored untrimmed, including any surrounding whitespace.
            currentBusyItem.status = currentBuffer;
        }
        else if(localName.equals("navigator"))
        { 
        	currentNavigatorItem.busyItem = currentBusyItem; 
        	this.navigatorDictionary.put(currentNavigatorItem.navigatorId, currentNavigatorItem);
        }

    }

}
