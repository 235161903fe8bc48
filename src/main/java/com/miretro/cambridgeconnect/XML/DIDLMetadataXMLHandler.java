/*
 * SAX handler that turns a DIDL-Lite document into a list of DIDLItem objects. Opening a container
 * or item starts a new current item from its attributes, and the matching end appends it to
 * DIDLItemArray. Child elements such as title, artist or res switch on a shared text buffer.
 * characters fills that buffer and endElement copies it into the current item. There is one buffer
 * and one current item, so text elements are read as leaves directly under the item they describe.
 * Among several res children the handler keeps one resource, chosen by its protocolInfo.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DIDLMetadataXMLHandler extends DefaultHandler {
	
	public DIDLMetadataXMLHandler(){
		
	}
	
	/**
	 * Result list, with one entry per closed container or item in document order; items started by
	 * Entry or DIDL-Lite are never added.
	 */
	public ArrayList<DIDLItem> DIDLItemArray = new ArrayList<DIDLItem>();
	/**
	 * Text of the element being read; it is replaced at each text element's start and read at its
	 * end.
	 */
	private StringBuffer buff = null;
	/**
	 * True only between the start and end of an element whose text is wanted; characters ignores
	 * text otherwise.
	 */
	private boolean buffering = false;
	/**
	 * Set when a res start was accepted, so that the matching res end stores its text as the
	 * item's res; a rejected res leaves the earlier one in place.
	 */
	private boolean acceptResProtocol = false;
	
	/**
	 * Item being filled; it is replaced at each container, item, Entry or DIDL-Lite start, and
	 * child elements write into whichever one is current.
	 */
	private DIDLItem currentDIDLItem = null;
	
	/**
	 * A DIDL-Lite boolean attribute ("1", "0", "true" or "false") as 1 or 0, or null when it is
	 * absent, which leaves it out of DIDLItem's XML.
	 */
	private static Integer flag(String value) {
		if (value == null)
			return null;
		// For example "TRUE" gives 1, while "yes" or "2" gives 0.
		return (value.equals("1") || value.equalsIgnoreCase("true")) ? 1 : 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		// A container or item start also falls through to the chain below, whose final else clears
		// the buffer and stops buffering.
		if(localName.equals("container"))
		{
			currentDIDLItem = new DIDLItem();
			currentDIDLItem.containerType = DIDLItem.ContainerType.UPNP_CONTAINER_CONTAINER;
			currentDIDLItem.id = attributes.getValue("id");
			currentDIDLItem.parentID = attributes.getValue("parentID");
			currentDIDLItem.restricted = flag(attributes.getValue("restricted"));
			currentDIDLItem.searchable = flag(attributes.getValue("searchable"));
		}
		if (localName.equals("item"))
		{
            currentDIDLItem = new DIDLItem();
            currentDIDLItem.containerType = DIDLItem.ContainerType.UPNP_CONTAINER_ITEM;
            currentDIDLItem.id = attributes.getValue("id");
            currentDIDLItem.restricted = flag(attributes.getValue("restricted"));
            currentDIDLItem.parentID = attributes.getValue("parentID");
		}
		// The document root also gets a current item, so child elements before the first container
		// or item have somewhere to write.
		if((localName.equals("Entry") || localName.equals("DIDL-Lite"))){
			currentDIDLItem = new DIDLItem();
			currentDIDLItem.containerType = DIDLItem.ContainerType.UPNP_CONTAINER_ENTRY;
			currentDIDLItem.id = attributes.getValue("id");
			currentDIDLItem.parentID = attributes.getValue("parentID");
		}
		else if(localName.equals("class"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("title"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("album"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("artist"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("genre"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("albumArtURI"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("originalTrackNumber"))
			{ buff = new StringBuffer(""); buffering = true; }
		else if(localName.equals("res"))
		{
			// Decides whether this res replaces the one already chosen. A first
			// "http-get:*:audio/x-ms-wma:*" is taken. A later "http-get:*:audio/flac:*" replaces
			// it because the earlier protocolInfo holds WMA. A third "http-get:*:audio/mpeg:*" is
			// then rejected. A res with no protocolInfo, or a non-http one containing "*:*:*:*",
			// is always taken. All matching is case-sensitive.
			boolean acceptProtocol = true;
			String protocolInfo = attributes.getValue("protocolInfo");
			if(protocolInfo != null)
			{
				if(protocolInfo.contains("http"))
				{
					// take the first http resource, or replace a WMA/LPCM/AC3/AAC_ADTS one with a non-WMA resource
					if (currentDIDLItem.res == null || (!protocolInfo.contains("WMA") && (currentDIDLItem.protocolInfo.contains("WMA") || currentDIDLItem.protocolInfo.contains("LPCM") || (currentDIDLItem.protocolInfo.contains("AC3")) || (currentDIDLItem.protocolInfo.contains("AAC_ADTS")))))
				 	   { acceptProtocol = true; }
				    else
				        acceptProtocol = false;
				}
				else if(protocolInfo.contains("*:*:*:*"))
					{ acceptProtocol = true; }
				else
				    acceptProtocol = false;
			}
			else
					acceptProtocol = true;
		          			
			if (acceptProtocol)
			{
                // Duration and protocolInfo are stored at the start, before the URL text arrives,
                // so the next res is compared against this one.
                currentDIDLItem.duration = attributes.getValue("duration");
                currentDIDLItem.protocolInfo = protocolInfo;
                buff = new StringBuffer(""); 
                acceptResProtocol = true;
                buffering = true;
            }
			else
				{ buffering = false; }
		}
		else if(localName.equals("Id"))
			{ buff = new StringBuffer(""); buffering = true; }
		else
		{
			// Any other element, including container and item, stops buffering and drops the text
			// collected so far.
			buff = null;
			buffering = false;
		}
	}

    @Override
    public void characters(char[] ch, int start, int length){
    	// SAX may deliver one element's text in several chunks, so each chunk is appended rather
    	// than assigned.
    	if(buffering)
    	{
			if(buff == null)
				buff = new StringBuffer("");
    		
    		buff.append(ch, start, length);
    	}
    }

	
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
    	if(localName.equals("class"))
    	{
    		buffering = false;
        	String currentBuffer = buff.toString();
        	
        	
        	// Class text is trimmed before mapping; title, album and the other strings below are
        	// stored untrimmed.
        	currentDIDLItem.upnp_class = currentDIDLItem.upnpClassForString(currentBuffer.trim());
    	}
    	else if (localName.equals("container") || localName.equals("item"))
            DIDLItemArray.add(currentDIDLItem);
    	else if(localName.equals("title"))
    		{ buffering = false; currentDIDLItem.title = buff.toString(); }
        else if(localName.equals("album"))
        	{ buffering = false; currentDIDLItem.album = buff.toString(); }
        else if(localName.equals("artist"))
        	{ buffering = false; currentDIDLItem.artist = buff.toString(); }
        else if(localName.equals("genre"))
        	{ buffering = false; currentDIDLItem.genre = buff.toString(); }
        else if(localName.equals("albumArtURI"))
        	{ buffering = false; currentDIDLItem.albumArtURI = buff.toString(); }
        else if(localName.equals("originalTrackNumber"))
        { 
        	buffering = false; 
        	String sOriginalTrackNumber = buff.toString().trim();
        	// Padding is trimmed and empty text keeps the default; non-numeric text throws
        	// NumberFormatException.
        	if (!sOriginalTrackNumber.isEmpty())
        		currentDIDLItem.originalTrackNumber = Integer.parseInt(sOriginalTrackNumber);
        	
        }
		else if(localName.equals("res"))
		{
			// Only an accepted res stores its text, and the flag is then cleared so that a later
			// rejected res cannot overwrite it.
			if(acceptResProtocol)
			{
				currentDIDLItem.res = buff.toString();
				acceptResProtocol = false;
			}
			buffering = false;
		}
		else if(localName.equals("Id"))
		{
			buffering = false;
			String sQueueId = buff.toString().trim();
			// Padding is trimmed and empty text keeps the default; a non-numeric Id stops parsing
			// with NumberFormatException.
			if (!sQueueId.isEmpty())
				currentDIDLItem.queueId = Integer.parseInt(sQueueId);
		}
    }
    
    /**
     * DefaultHandler ignores warnings and recoverable errors and throws only for fatal errors, so
     * parsing stops just on fatal ones.
     */
    @Override
    public void  warning (SAXParseException exception) throws SAXException
    {
    	super.warning(exception);
    }
    
    @Override
    public void error  (SAXParseException exception) throws SAXException
    {
    	super.error(exception);
    }
    
    @Override
    public void fatalError (SAXParseException exception) throws SAXException
    {
    	super.fatalError(exception);
    }
	
}
