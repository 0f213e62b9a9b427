/*
 * Small helpers for display text, profile lookup by phone number, and the device's network
 * address.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Utility {

    /**
     * Trims, then upper-cases the first character and lower-cases the rest, so "  hELLO wORLD "
     * becomes "Hello world"; null, empty or blank input gives "".
     */
    public static String capitalizeFirstChar(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return Character.toUpperCase(value.charAt(0)) +
                ((value.length() > 1) ? value.substring(1).toLowerCase() : "");
    }

    /**
     * Resolves the profile for the number, falling back to the SIM profile when the number is
     * empty or unmatched; -1 means neither exists.
     */
    public static long getProfileIdForNumber(String phoneNumber) {
        long profileId = -1;
        if (TextUtils.isEmpty(phoneNumber)) {
            ZKProfile sim_profile = ZKProfileManagerImpl.getInstance().getSimProfile();
            if (sim_profile != null) {
                return sim_profile.getId();
            } else {
                return profileId;
            }
        }
        ZKProfile profile = ZKProfileManagerImpl.getInstance().
                getProfileForPhoneNumber(phoneNumber);
        if (profile != null) {
            profileId = profile.getId();
        } else {
            ZKProfile sim_profile = ZKProfileManagerImpl.getInstance().getSimProfile();
            if (sim_profile != null) {
                profileId = sim_profile.getId();
            } else {
                return profileId;
            }
        }
        return profileId;
    }

    /**
     * Used to get the current IP address.
     *
     * @return IP address of current network.
     */
    public static String getIPAddress() {
        // Returns the first non-loopback address across all interfaces, in enumeration order. An
        // IPv6 address loses any zone suffix after '%' and is upper-cased, so "fe80::1%wlan0"
        // gives "FE80::1"; IPv4 text is returned unchanged. Any exception, or no such address,
        // gives "".
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    String hostAddress = addr.getHostAddress();
                    ZKLog.d("UTilty - ", hostAddress);
                    if (!addr.isLoopbackAddress()) {
                        boolean isIPv4 = hostAddress.indexOf(':') < 0;
                        if (addr instanceof Inet6Address) {
                            int delim = hostAddress.indexOf('%');
                            return delim < 0 ? hostAddress.toUpperCase() :
                                    hostAddress.substring(0, delim).toUpperCase();
                        } else {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) { // eat exceptions
        }
        return "";
    }
}
