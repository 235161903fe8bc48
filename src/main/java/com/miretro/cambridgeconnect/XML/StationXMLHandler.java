/*
 * SAX handler that fills stationWrapper from stations XML. The count attribute of stations sets
 * itemsCount. Each station element becomes a StationItem, with id and menuid parsed as ints and
 * its trimmed text as the name. characters appends to the buffer only between a station's start
 * and end, and endElement adds the finished item to stationWrapper.stations.
 */
package com.miretro.cambridgeconnect.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StationXMLHandler extends DefaultHandler {

    public StationWrapper stationWrapper = new StationWrapper();
    boolean buffering = false;
    StringBuffer buff = null;
    StationItem currentStationItem = null;

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (localName.equals("stations")) {
            // itemsCount is taken from the attribute as given; it is not counted from the station
            // elements that follow.
            stationWrapper.itemsCount = Integer.parseInt(attributes.getValue("count"));
        } else if (localName.equals("station")) {
            currentStationItem = new StationItem();
            currentStationItem.stationId = Integer.parseInt(attributes.getValue("id"));
            currentStationItem.menuId = Integer.parseInt(attributes.getValue("menuid"));
            buff = new StringBuffer("");
            buffering = true;
        } else {
            buff = null;
            buffering = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("station")) {
            buffering = false;
            // Trimming removes whitespace around the name, so text " Jazz " gives "Jazz".
            String s = buff.toString().trim();
            currentStationItem.stationName = s;
            stationWrapper.stations.add(currentStationItem);
        }
    }
}
