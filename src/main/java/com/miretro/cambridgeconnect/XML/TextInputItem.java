/*
 * Holds the uuid and prompt read from a text-input element.
 */
package com.miretro.cambridgeconnect.XML;

public class TextInputItem {
    public String uuid = null;
    public String prompt = null;

    public TextInputItem() {
    }
}
