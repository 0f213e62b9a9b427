/*
 * Wraps a string map of settings whose keys are the SipContainerEnum constant names, exposed
 * through SettingsManager.SettingsContainerInterface. safeGetValue turns a null map or a missing
 * key into "". The audio getters treat that "" as missing and fall back to PhoneSpecificParams.
 * equals compares the values of every enum key, while onWayCompare checks only the keys present in
 * this map. The map is held by reference and replaced whole by updateValuesByMap.
 */
package com.zalteria.sdk.android.internal.common.model;

import android.media.AudioManager;

import com.zalteria.sdk.android.internal.common.PhoneSpecificParams;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SipContainer implements SettingsManager.SettingsContainerInterface {

    private static final String TAG = "SipContainer";

    /**
     * The constant names are used as map keys.
     */
    public enum SipContainerEnum {
        //Domain
        outboundProxy,
        outboundProxyPort,
        //User info
        authPassword,
        //network
        localSipPort,
        registerInterval,
        sipProtocol,
        sipUrl,
        stunServer,
        localRtpPort,
        //audio
        audioMode,
        audioMicLevel,
        audioSpeakerLevel,
        echoCancelOption,
        //network
        turnServer,
        iceObject;
    }

    /**
     * Null after the no-arg constructor until updateValuesByMap or the map constructor supplies
     * one. The caller's map object is kept as is, not copied.
     */
    private HashMap<String, String> mMap;

    public SipContainer() {
        // Empty
    }

    /**
     * A null map on either side gives false, so two containers without maps never compare equal.
     * Keys outside the enum are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        SipContainer input = (SipContainer) obj;

        if (input == null || mMap == null) {
            return false;
        }

        HashMap<String, String> toCompare = input.getKeyValuePairs();
        if (toCompare == null) {
            return false;
        }

        boolean equal = true;
        for (SipContainerEnum key : SipContainerEnum.values()) {
            String other = toCompare.get(key.name());
            // This is a null-safe check: a key absent from both maps counts as a match, and a key
            // absent from only one counts as a difference.
            if (other == null ? mMap.get(key.name()) != null : !other.equals(mMap.get(key.name()))) {
                equal = false;
                break;
            }
        }
        return equal;
    }

    public SipContainer(HashMap<String, String> map) {
        this.mMap = map;
    }

    /**
     * Audio
     */
    public String getAudioMicLevel() {
        String value = safeGetValue(SipContainerEnum.audioMicLevel);
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing mic level parameter, check internal database");
            value = PhoneSpecificParams.getAudioMicLevel();
        }
        return value;
    }

    /**
     * Only the three listed names are recognised. Any other non-empty string leaves mode at 0,
     * which is the value of AudioManager.MODE_NORMAL.
     */
    public int getAudioMode() {
        String value = safeGetValue(SipContainerEnum.audioMode);
        int mode = 0;
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing audio mode parameter, check internal database");
            mode = PhoneSpecificParams.getAudioMode();
        } else {
            if ("MODE_NORMAL".equals(value)) {
                mode = AudioManager.MODE_NORMAL;
            } else if ("MODE_IN_CALL".equals(value)) {
                mode = AudioManager.MODE_IN_CALL;
            } else if ("MODE_IN_COMMUNICATION".equals(value)) {
                mode = AudioManager.MODE_IN_COMMUNICATION;
            }
        }
        return mode;
    }

    public String getAudioSpeakerLevel() {
        String value = safeGetValue(SipContainerEnum.audioSpeakerLevel);
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing speaker level parameter, check internal database");
            value = PhoneSpecificParams.getAudioSpeakerLevel();
        }
        return value;
    }

    public String getEchoCancelOption() {
        String value =safeGetValue(SipContainerEnum.echoCancelOption);
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing echo cancel option parameter, check internal database");
            value = PhoneSpecificParams.getEchoCancelOption();
        }
        return value;
    }

    /**
     * Only authPassword decides validity; a map holding every key except authPassword is invalid.
     */
    public boolean isValid() {
        String value = safeGetValue(SipContainerEnum.authPassword);
        if (value == null || value.isEmpty()) {
            return false;
        }
        return true;
    }


    @Override
    public void updateValuesByMap(HashMap<String, String> map) {
        this.mMap = map;
    }


    @Override
    public HashMap<String, String> getKeyValuePairs() {
	    return mMap;
    }


    @Override
    public ArrayList<String> getKeys() {
        ArrayList<String> keyList = new ArrayList<>();
        for (SipContainerEnum key : SipContainerEnum.values()) {
            keyList.add(key.name());
        }
        return keyList;
    }

    /**
     * Returns true when every entry of this container has the same value in the given one.
     */
    public boolean onWayCompare(SipContainer newInstance) {
        if (newInstance == null || mMap == null) {
            return false;
        }

        HashMap<String, String> incomingMap = newInstance.getKeyValuePairs();
        if (incomingMap == null) {
            return false;
        }

        for (Map.Entry<String, String> oldMapEntry : mMap.entrySet()) {
            String oldValue = oldMapEntry.getValue();
            String newValue = incomingMap.get(oldMapEntry.getKey());
            if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Never returns null: a null map or a missing key yields "", which lets callers test with
	 * value.equals("").
	 */
	public String safeGetValue(SipContainerEnum input) {
		String value = "";
        if (mMap == null) {
	        return value;
        }
		String nonNullValue = mMap.get(input.name());
		if (nonNullValue != null) {
			value = nonNullValue;
		}
		return value;
	}

	@Override
    public String toString() {
		if (mMap != null) {
			return mMap.toString();
		}
		else {
			return super.toString();
        }
    }
}
