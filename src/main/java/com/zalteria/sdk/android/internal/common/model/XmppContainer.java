/*
 * Holds a string map of settings (jid, password, domain, server, protocol, port, fallBackPort)
 * keyed by XmppContainerEnum constant names, exposed through
 * SettingsManager.SettingsContainerInterface. The map is null until updateValuesByMap supplies
 * one, and each call then replaces it whole by reference. safeGetValue turns a null map or a
 * missing key into "", and isValid relies on that to report a container with no jid as invalid.
 */
package com.zalteria.sdk.android.internal.common.model;

import com.zalteria.sdk.android.internal.common.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class XmppContainer implements SettingsManager.SettingsContainerInterface {
    /**
     * Constant names double as map keys, so renaming one breaks lookups in maps already stored.
     */
    public enum XmppContainerEnum {
        jid,
        password,
        domain,
        server,
        protocol,
        port,
        fallBackPort;

    }

    /**
     * Stays null until updateValuesByMap is called, because no constructor sets it.
     */
    private HashMap<String, String> mMap;

    /**
     * Compares only the enum keys, treating a key absent from both maps as equal. A null map on
     * either side gives false.
     */
    @Override
    public boolean equals(Object obj) {
        XmppContainer input = (XmppContainer) obj;

        if (input == null || mMap == null) {
            return false;
        }

        HashMap<String, String> toCompare = input.getKeyValuePairs();
        if (toCompare == null) {
            return false;
        }

        boolean equal = true;
        for (XmppContainerEnum xce : XmppContainerEnum.values()) {
            String other = toCompare.get(xce.name());
            if (other == null ? mMap.get(xce.name()) != null : !other.equals(mMap.get(xce.name()))) {
                equal = false;
                break;
            }
        }
        return equal;
    }

    @Override
    public HashMap<String, String> getKeyValuePairs() {
        return mMap;
    }

    @Override
    public ArrayList<String> getKeys() {
        ArrayList<String> keyList = new ArrayList<>();
        for (XmppContainerEnum xce : XmppContainerEnum.values()) {
            keyList.add(xce.name());
        }
        return keyList;
    }

    /**
     * Only a non-empty jid makes the container valid; password, server and the other keys are not
     * checked.
     */
    public boolean isValid() {
        String value = safeGetValue(XmppContainerEnum.jid);
        if (value == null || value.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Safely gets the value without breaking the app.
     */
    public String safeGetValue(XmppContainerEnum xce) {
        String value = "";
        if (mMap == null) {
            return value;
        }
        String nonNullValue = mMap.get(xce.name());
        if (nonNullValue != null) {
            value = nonNullValue;
        }
        return value;
    }

    @Override
    public String toString() {
        if (mMap != null) {
            return mMap.toString();
        } else {
            return super.toString();
        }
    }

    @Override
    public void updateValuesByMap(HashMap<String, String> map) {
        this.mMap = map;
    }
}
