/*
 * SAX handler that builds an SMWebDiscoveryItem from lookups XML. Each lookup element's serial,
 * internalip and udn attributes fill a DiscoveryItem, which is appended to lookupsFound when the
 * element closes. When lookups closes, that list is attached to currentLookups.
 */
package com.miretro.cambridgeconnect.XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SMWebDiscoveryXMLHandler extends DefaultHandler {

    public SMWebDiscoveryItem currentLookups = null;
    DiscoveryItem currentLookup = null;
    ArrayList<DiscoveryItem> lookupsFound = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (localName.equals("lookups")) {
            currentLookups = new SMWebDiscoveryItem();
        } else if (localName.equals("lookup")) {
            currentLookup = new DiscoveryItem();
            // SAX getValue returns null for an absent attribute, so a missing field stays null.
            currentLookup.serial = attributes.getValue("serial");
            currentLookup.internalIP = attributes.getValue("internalip");
            currentLookup.udn = attributes.getValue("udn");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("lookups")) {
            // The shared list itself is attached, not a snapshot of it.
            currentLookups.items = lookupsFound;
        } else if (localName.equals("lookup")) {
            lookupsFound.add(currentLookup);
        }
    }
}
