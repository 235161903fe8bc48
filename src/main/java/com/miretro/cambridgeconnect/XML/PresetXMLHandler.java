/*
 * Collects presets from XML into presetList in document order. A preset element's start creates a
 * Preset from its id and optional isPlaying attributes, title and description text is buffered
 * into it, and the preset's end appends it. Text elements use the same shared-buffer scheme as the
 * playback handler, and the list grows across parses if the handler is reused.
 */
package com.miretro.cambridgeconnect.XML;

import com.miretro.cambridgeconnect.objects.Preset;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PresetXMLHandler extends DefaultHandler {

    StringBuffer buff = null;
    boolean buffering = false;
    Preset currentPreset = new Preset();

    public ArrayList<Preset> presetList = new ArrayList<>();
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)throws SAXException{
        if (localName.equals("preset")) {
            currentPreset = new Preset();
            // The id attribute must be present and an integer, or parseInt throws.
            currentPreset.presetId = Integer.parseInt(attributes.getValue("id"));
            if(attributes.getValue("isPlaying")!=null){
               // parseBoolean is true only for "true" in any case; when the attribute is absent,
               // the Preset keeps its own default.
               currentPreset.isPlaying =  Boolean.parseBoolean(attributes.getValue("isPlaying"));
            }
        }else if (localName.equals("description")) {
            buff = new StringBuffer("");
            buffering = true;
        } else if (localName.equals("title")) {
            buff = new StringBuffer("");
            buffering = true;
        } else {
            buff = null;
            buffering = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (buffering == true) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equals("title")) {
            buffering = false;
            String tmpString = buff.toString();
            // Unlike the playback handler, the text is kept untrimmed, surrounding whitespace
            // included.
            currentPreset.title = tmpString;
        }else if(localName.equals("description")) {
            buffering = false;
            String tmpString = buff.toString();
            currentPreset.description = tmpString;
        }
        else if(localName.equals("preset")) {
            // A title or description that appears outside any preset goes to the last preset
            // started, or to the initial one.
            presetList.add(currentPreset);
        }
    }
}
