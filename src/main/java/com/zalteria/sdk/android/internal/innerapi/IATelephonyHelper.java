/*
 * Static helpers for call statistics. One turns statistics on in the ZKTelephonyImpl singleton,
 * and the other reads one statistic from an Intent's string extras, using a lowercase key chosen
 * by the CallStatistics constant.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.content.Intent;

import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class IATelephonyHelper {

    public static void enableCallStatistics() {
        ZKTelephonyImpl.getInstance().setCallStatisticsEnable(true);
    }
    
    public static String getCallStatisticsValue(Intent intent, IATelephony.CallStatistics type) {
        // A null intent yields an empty string, but an intent lacking the extra yields null from
        // getStringExtra.
        if (intent == null) {
            return "";
        }
        
        // A null type throws NullPointerException at this switch; every current constant has its
        // own case, so default is not reached for them.
        switch (type) {
            case USED_MODE : 
                return intent.getStringExtra("used_mode");
            case WANTED_MODE : 
                return intent.getStringExtra("wanted_mode");
            case CONNECT_DURATION: 
                return intent.getStringExtra("connect_duration");
            case TOTAL_DURATION:
                return intent.getStringExtra("total_duration");
            case PACKETS:
                return intent.getStringExtra("packets");
            case RTT:
                return intent.getStringExtra("rtt");
            case JITTER:
                return intent.getStringExtra("jitter");
            case BYTES:
                return intent.getStringExtra("bytes");
            case LOSS:
                return intent.getStringExtra("loss");
            default:
                return "";
        }
    }
}
