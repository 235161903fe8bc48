/*
 * SAX handler that turns genre or location lists into SearchFilterItem objects, one per element.
 * Each item takes its id attribute parsed as an int and its element text as the title.
 * startElement opens a fresh item and text buffer, characters appends while buffering is on, and
 * endElement stores the buffered text and adds the item to itemsArray.
 */
package com.miretro.cambridgeconnect.XML;

import com.miretro.cambridgeconnect.objects.SearchFilterItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * <?xml version="1.0" encoding="utf-8"?> <genres> <genre id="100006">House</genre> </genres>
 * <?xml version="1.0" encoding="utf-8"?> <locations> <location id="40267">Afghanistan</location> </locations>
 */
public class SearchFilterXMLHandler extends DefaultHandler {

    public ArrayList<SearchFilterItem> itemsArray = new ArrayList<>();
    boolean buffering = false;
    StringBuffer buff = null;
    SearchFilterItem currentItem = new SearchFilterItem();

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (localName.equals("genre")) {
            currentItem = new SearchFilterItem();
            // A missing or non-numeric id makes Integer.parseInt throw NumberFormatException,
            // which ends the parse.
            currentItem.id = Integer.parseInt(attributes.getValue("id"));
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("location")) {
            currentItem = new SearchFilterItem();
            currentItem.id = Integer.parseInt(attributes.getValue("id"));
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("genres") || localName.equals("locations")) {
            // container elements leave the buffer state untouched
        } else {
            // Elements other than genre, location and their containers stop text collection, so
            // their text never reaches a title.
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
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (localName.equals("genre")) {
            buffering = false;
            // The text is kept untrimmed, unlike station names, so any whitespace around it stays
            // in the title. For example <genre id="100006">House</genre> gives id 100006 and title
            // "House".
            String s = buff.toString();
            currentItem.title = s;
            itemsArray.add(currentItem);
        } else if (localName.equals("location")) {
            buffering = false;
            String s = buff.toString();
            currentItem.title = s;
            itemsArray.add(currentItem);
        }
    }
}
