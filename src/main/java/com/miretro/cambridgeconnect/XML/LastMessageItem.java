/*
 * Filled by MenuXMLHandler from a last-message element: trimmed text and numeric id.
 */
package com.miretro.cambridgeconnect.XML;

public class LastMessageItem {
    
	// elements
    public String message = null;
    public Integer Id = null;
	
    public LastMessageItem(){ }
    
}
