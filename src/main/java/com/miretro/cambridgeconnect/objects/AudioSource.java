/*
 * Plain holder that pairs an audio source number with its display name.
 */
package com.miretro.cambridgeconnect.objects;

public class AudioSource 
{
	public Integer number;
	public String name;
	
	public AudioSource(Integer aNumber, String aName)
	{
		number = aNumber;
		name = aName;
	}
}
