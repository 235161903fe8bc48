/*
 * Holds one discovered audio device: identity strings, feature flags, mute, idle and Tidal states,
 * and its input sources, and carries them between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * because a Parcel has no field names. Unparcelling also overwrites eighteen shared
 * SMDeviceSourceIndex codes. hasAnalogueInput and hasDigitalInput therefore compare sourceList
 * against whatever codes the last unparcelled device brought. Fields left out of the parcel come
 * back with their declared defaults.
 */
package com.velrevo.platinum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SMUPnPDevice implements Parcelable {
	/**
	 * Zone choice for cxrActiveZone. It is not parcelled, so a rebuilt device starts on MAIN_ZONE.
	 */
	public enum CXR
	{
		MAIN_ZONE,
		ZONE_2
	}

    public String friendlyName;
    public String key;
    public String deviceType;
    public String udn;
    public String uuid;
    public String modelName;
    public String modelNumber;
    public String ipAddress;
    public String descriptorPath;
    public String serialNumber;
    public String servicePack;
    public String[] services;

    /**
     * Null until assigned. It is parcelled as a nullable string.
     */
    public String nowplayingNavigatorId = null;
    public CXR cxrActiveZone = CXR.MAIN_ZONE;
    /**
     * Neither this nor cxrZonesTiedTogether is parcelled, so after unparcelling they read 0 and
     * false.
     */
    public Integer cxrActiveZonePowerState = Integer.valueOf(0);
    public boolean cxrZonesTiedTogether = false;

    /**
     * Starts at -1, outside every declared source code. Both public constructors reset it to -1,
     * and the parcel carries it as an int.
     */
    public Integer currentSource = Integer.valueOf(-1);
    /**
     * TreeMap keeps keys ascending, so writeToParcel emits the pairs in key order. It is created
     * at declaration so the Parcel constructor can put entries into it directly.
     */
    public Map<Integer, String> audioSourceMap = new TreeMap<Integer, String>();
    /**
     * Source codes scanned by hasAnalogueInput and hasDigitalInput. The public constructors create
     * an empty list, while the Parcel constructor takes whatever list was serialized.
     */
    public ArrayList<Integer> sourceList;

    private boolean idleModeState = false;
    private boolean muteState;
    /**
     * The three Tidal flags and alternateServicePack are not parcelled. After unparcelling,
     * visible is true and the others are false.
     */
    private boolean mbIsTidalVisible = true;
    private boolean mbIsTidalEnabled;
    private boolean mbIsTidalSupported;
    private boolean alternateServicePack;

    //----------------- Supported information --------------//
    public boolean digitalVolumeEnabled = false;
    /**
     * Capability flags, each parcelled as one byte in declaration order.
     */
    public boolean hasPowerIdle = false;
    public boolean hasBalanceControl = false;
    public boolean hasToneControl = false;
    public boolean hasCustomVolume = false;
    public boolean hasExternalVolume = false;
    public boolean hasDigitalVolume = false;
    public boolean hasZones = false;
    public boolean hasPlayFromHere = false;

    /**
     * Identity strings stay null and capability flags keep their declared false defaults.
     */
    public SMUPnPDevice(){
        sourceList = new ArrayList<Integer>();
        idleModeState = false;
        currentSource = Integer.valueOf(-1);
        setMuteState(false);
    }

    /**
     * Resets the volume-related flags explicitly. hasZones, hasPlayFromHere and idleModeState keep
     * their declared false defaults.
     */
    public SMUPnPDevice(String friendlyName, String udn){
        this.udn = udn;
        this.friendlyName = friendlyName;
        digitalVolumeEnabled = false;
        hasPowerIdle = false;
        hasBalanceControl = false;
        hasToneControl = false;
        hasCustomVolume = false;
        hasExternalVolume = false;
        hasDigitalVolume = false;
        sourceList = new ArrayList<Integer>();
        currentSource = Integer.valueOf(-1);
        setMuteState(false);
    }

    /**
     * Scans sourceList and stops at the first AUX1 to AUX4 or MP3 code. With the default codes,
     * [5, 15] returns true at 15, while [5, 8] or an empty list returns false.
     */
    public Boolean hasAnalogueInput(){
        Boolean result = false;
        for (Integer src : sourceList) {
            if ((src == SMDeviceSourceIndex.AUD_SRC_AUX1) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_AUX2) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_AUX3) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_AUX4) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_MP3)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same scan over the digital codes: both SPDIF coax and Toslink pairs plus AES_ABU. With the
     * default codes, [2, 20] returns true at 20 and [15] returns false.
     */
    public Boolean hasDigitalInput(){
        Boolean result = false;
        for (Integer src : sourceList) {
            if ((src == SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX_2) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK_2) ||
                    (src == SMDeviceSourceIndex.AUD_SRC_AES_ABU)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Boolean idleModeEnabled(){
    	return idleModeState;
    }

    public void setIdleModeEnabled(boolean state){
    	idleModeState = state;
    }

    public int currentAudioSource(){
        int result = 0;
        return result;
    }

    public Integer getAudioSource() {
        return currentSource;
    }

    public boolean isTidalSupported()
    {
    	return mbIsTidalSupported;
    }

    public void setTidalSupported(boolean bValue)
    {
    	mbIsTidalSupported = bValue;
    }

    public void setAlternateServicePack(boolean bValue)
    {
    	alternateServicePack = bValue;
    }

    public boolean isAlternateServicePack()
    {
    	return alternateServicePack;
    }

    public void setTidalEnabled(boolean bValue)
    {
    	mbIsTidalEnabled = bValue;
    }

    public void setTidalVisible(boolean mbValue)
    {
    	mbIsTidalVisible = mbValue;
    }

    public boolean isTidalVisible()
    {
    	return mbIsTidalVisible;
    }

    public boolean isTidalEnabled()
    {
    	return mbIsTidalEnabled;
    }

    /**
     * Reads in exactly the order writeToParcel wrote, because any mismatch shifts every later
     * read. A boolean comes back true only for byte 1.
     */
    private SMUPnPDevice(Parcel in) {
        friendlyName = in.readString();
        key = in.readString();
        deviceType = in.readString();
        udn = in.readString();
        uuid = in.readString();
        modelName = in.readString();
        modelNumber = in.readString();
        ipAddress = in.readString();
        descriptorPath = in.readString();
        serialNumber = in.readString();
        servicePack = in.readString();
        nowplayingNavigatorId = in.readString();
        idleModeState = in.readByte() == 1;
        digitalVolumeEnabled = in.readByte() == 1;
        hasPowerIdle = in.readByte() == 1;
        hasBalanceControl = in.readByte() == 1;
        hasToneControl = in.readByte() == 1;
        hasCustomVolume = in.readByte() == 1;
        hasExternalVolume = in.readByte() == 1;
        hasDigitalVolume = in.readByte() == 1;
        hasZones = in.readByte() == 1;
        hasPlayFromHere = in.readByte() == 1;
        muteState = in.readByte() == 1;
        services = in.createStringArray();
        currentSource = in.readInt();
        // These assignments change the shared static codes for every device in the process, not
        // just this one.
        SMDeviceSourceIndex.AUD_SRC_IR = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_USB_AUDIO = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_IPOD = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_IDLE = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_CD = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_MEDIA_PLAYER = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_BUZZER = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_BT100 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_AUX1 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_AUX2 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_AUX3 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_AUX4 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_MP3 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX_2 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK_2 = in.readInt();
        SMDeviceSourceIndex.AUD_SRC_AES_ABU = in.readInt();
        // Reads a count, then that many int key and string value pairs. A count of 0 reads no
        // pairs.
        int size = in.readInt();
        for (int i=0; i<size; i++) {
            Integer iKey = in.readInt();
            String val = in.readString();
            audioSourceMap.put(iKey, val);
        }
        // The writer stores the sourceList field, which is declared as ArrayList, so the cast
        // matches what was written.
        sourceList = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(friendlyName);
        dest.writeString(key);
        dest.writeString(deviceType);
        dest.writeString(udn);
        dest.writeString(uuid);
        dest.writeString(modelName);
        dest.writeString(modelNumber);
        dest.writeString(ipAddress);
        dest.writeString(descriptorPath);
        dest.writeString(serialNumber);
        dest.writeString(servicePack);
        dest.writeString(nowplayingNavigatorId);
        // Each boolean becomes one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (idleModeState ? 1 : 0));
        dest.writeByte((byte) (digitalVolumeEnabled ? 1 : 0));
        dest.writeByte((byte) (hasPowerIdle ? 1 : 0));
        dest.writeByte((byte) (hasBalanceControl ? 1 : 0));
        dest.writeByte((byte) (hasToneControl ? 1 : 0));
        dest.writeByte((byte) (hasCustomVolume ? 1 : 0));
        dest.writeByte((byte) (hasExternalVolume ? 1 : 0));
        dest.writeByte((byte) (hasDigitalVolume ? 1 : 0));
        dest.writeByte((byte) (hasZones ? 1 : 0));
        dest.writeByte((byte) (hasPlayFromHere ? 1 : 0));
        dest.writeByte((byte) (muteState ? 1 : 0));
        dest.writeStringArray(services);
        dest.writeInt(currentSource);
        // Writes the sender's current static codes, which the receiver then copies into its own
        // SMDeviceSourceIndex.
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_IR);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_USB_AUDIO);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_IPOD);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_IDLE);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_CD);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_MEDIA_PLAYER);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_BUZZER);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_BT100);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_AUX1);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_AUX2);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_AUX3);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_AUX4);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_MP3);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_SPDIF_COAX_2);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_SPDIF_TOSLINK_2);
        dest.writeInt(SMDeviceSourceIndex.AUD_SRC_AES_ABU);
        // The size is written even when it is 0, so the reader's loop count always lines up. The
        // guard only skips an empty iteration.
        int size = audioSourceMap.size();
        dest.writeInt(size);
        if(size > 0){
            for (Map.Entry<Integer, String> entry : audioSourceMap.entrySet()) {
                dest.writeInt(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        // ArrayList is Serializable, so the whole list travels as one serialized object.
        dest.writeSerializable(sourceList);
    }

    /**
     * Android finds this static CREATOR by name to rebuild devices and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<SMUPnPDevice> CREATOR
            = new Parcelable.Creator<SMUPnPDevice>() {
        public SMUPnPDevice createFromParcel(Parcel in) {
            return new SMUPnPDevice(in);
        }

        public SMUPnPDevice[] newArray(int size) {
            return new SMUPnPDevice[size];
        }
    };

	public boolean getMuteState() {
		return muteState;
	}

	public void setMuteState(boolean muteState) {
		this.muteState = muteState;
	}
}
