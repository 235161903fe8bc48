/*
 * Numeric codes for audio input sources, kept as mutable public static Integer fields rather than
 * constants. SMUPnPDevice compares device source lists against them. When a device is rebuilt from
 * a Parcel, it overwrites AUD_SRC_IR through AUD_SRC_AES_ABU with the sender's values, so these
 * codes are shared process-wide state.
 */
package com.velrevo.platinum;

public class SMDeviceSourceIndex {
    /* Input Sources */
	public static Integer AUD_SRC_IR              = 0x0;
    public static Integer AUD_SRC_USB_AUDIO        = 0x2;
    public static Integer AUD_SRC_IPOD             = 0x3;
    public static Integer AUD_SRC_IDLE             = 0x4;
    public static Integer AUD_SRC_SPDIF_COAX       = 0x5;
    public static Integer AUD_SRC_SPDIF_TOSLINK    = 0x6;
    public static Integer AUD_SRC_CD               = 0x8;
    public static Integer AUD_SRC_MEDIA_PLAYER     = 0xa;
    public static Integer AUD_SRC_BUZZER           = 0xc;
    /**
     * From here on, values are written in decimal with the hex in trailing comments. The numbering
     * skips 0x1, 0x7, 0x9, 0xb and 0xd.
     */
    public static Integer AUD_SRC_BT100            = 14;    //0xe;
    public static Integer AUD_SRC_AUX1             = 15;    //0xf;
    public static Integer AUD_SRC_AUX2             = 16;    //0x10
    public static Integer AUD_SRC_AUX3             = 17;    //0x11
    public static Integer AUD_SRC_AUX4             = 18;    //0x12
    public static Integer AUD_SRC_MP3              = 19;    //0x13
    public static Integer AUD_SRC_SPDIF_COAX_2     = 20;    //0x14
    public static Integer AUD_SRC_SPDIF_TOSLINK_2  = 21;    //0x15
    public static Integer AUD_SRC_AES_ABU          = 22;    //0x16

    /**
     * Codes from AIRPLAY onward are not carried in SMUPnPDevice's parcel, so they keep their
     * declared values.
     */
    public static Integer AUD_SRC_AIRPLAY          = 23;    //0x17
    public static Integer AUD_SRC_SPOTIFY          = 24;    //0x18
    public static Integer AUD_SRC_AVR1             = 25;    //0x19
    public static Integer AUD_SRC_AVR2             = 26;    //0x1A
    public static Integer AUD_SRC_AVR3             = 27;    //0x1B
    public static Integer AUD_SRC_AVR4             = 28;    //0x1C
    public static Integer AUD_SRC_AVR5             = 29;    //0x1D
    public static Integer AUD_SRC_AVR6             = 30;    //0x1E
    public static Integer AUD_SRC_AVR7             = 31;    //0x1F
    public static Integer AUD_SRC_AVR8             = 32;    //0x20

    public static Integer AUD_SRC_TV_ARC           = 33;    //0x21
    public static Integer AUD_SRC_AVR_MP3 		   = 34;    //0x22
	public static Integer AUD_SRC_AVR_FM 		   = 35;	//0x23
	public static Integer AUD_SRC_AVR_AM 		   = 36;	//0x24

	/**
	 * 37 and 38 are unused between AVR_AM and this code.
	 */
	public static Integer AUD_SRC_CHROME_CAST 	   = 39;	//0x27
}
