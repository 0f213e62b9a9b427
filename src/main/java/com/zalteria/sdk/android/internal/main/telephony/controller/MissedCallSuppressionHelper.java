package com.zalteria.sdk.android.internal.main.telephony.controller;

import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;

import java.util.ArrayList;

/**
 * Keeps missed-call alerts quiet for calls the server has cancelled over XMPP: the caller's
 * unseen missed calls are marked as seen, so they raise no badge or missed-call notice.
 */
public class MissedCallSuppressionHelper {

    private static volatile MissedCallSuppressionHelper sInstance;

    private MissedCallSuppressionHelper() {
    }

    public static MissedCallSuppressionHelper getInstance() {
        if (sInstance == null) {
            synchronized (MissedCallSuppressionHelper.class) {
                if (sInstance == null) {
                    sInstance = new MissedCallSuppressionHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Marks as seen every unseen missed call log of the active user whose number is the given
     * one. Numbers are compared without a leading "+" or "00", so "+46701", "0046701" and "46701"
     * are the same caller.
     */
    public void resetMissedCalls(String phoneNumber) {
        String caller = stripPrefix(phoneNumber);
        if (caller.length() == 0) {
            return;
        }
        CallLogDAO callLogDAO = CallLogDAO.getInstance();
        ArrayList<ZKCallLog> unseenLogs = callLogDAO.getAllUnseenMissedCallLogs();
        for (ZKCallLog log : unseenLogs) {
            if (log.getType() != ZKCallLog.CallLogType.MISSED) {
                continue;
            }
            if (caller.equals(stripPrefix(log.getValue()))
                    || caller.equals(stripPrefix(log.getNormalizedValue()))) {
                callLogDAO.updateLogAsSeen(log.getId());
            }
        }
    }

    private static String stripPrefix(String number) {
        if (number == null) {
            return "";
        }
        String result = number.trim();
        if (result.startsWith("+")) {
            result = result.substring(1);
        }
        if (result.startsWith("00")) {
            result = result.substring(2);
        }
        return result;
    }
}
