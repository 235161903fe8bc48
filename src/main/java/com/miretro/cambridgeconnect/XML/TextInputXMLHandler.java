/*
 * SAX handler that copies the uuid and prompt attributes of a text-input element into
 * textInputItem, which stays null if no such element is seen. characters collects the element's
 * text into buff while buffering is on, and endElement leaves all state as it is.
 */
package com.miretro.cambridgeconnect.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextInputXMLHandler extends DefaultHandler {

    boolean buffering = false;
    StringBuffer buff = null;
    public TextInputItem textInputItem = null;

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (localName.equals("text-input")) {
            // A later text-input element replaces the item, so only the last one parsed remains in
            // textInputItem.
            textInputItem = new TextInputItem();
            textInputItem.uuid = attributes.getValue("uuid");
            textInputItem.prompt = attributes.getValue("prompt");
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
    }
}
