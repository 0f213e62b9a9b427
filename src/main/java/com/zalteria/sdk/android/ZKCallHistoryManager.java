package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Call history access. All three add methods are deprecated. Where contact ids are taken, -1 means
 * the call involves no contact. The queryCallLogs(int) limit applies only when it is larger than
 * 0, so passing 0 or a negative number returns every log, like the no-argument overload.
 * deleteAllCallLogs and its background form leave voice mail entries in place. Most reads have
 * both a blocking form and an InBackground form that reports through a callback.
 * getCallLogByIntent expects the intent of an incoming or missed call broadcast, whose extras are
 * the PARAM_ keys in ZKBroadcast. getTotalUnseenCallLogs returns a count, while
 * getAllUnseenMissedCallLogs returns the entries themselves.
 */
public interface ZKCallHistoryManager {

    /**
     * add call log to the call_history table, it is generally triggered by the application.
     * If the call involved in a contact, the parameters contactProviderId and contactRawContactsProviderId are fed, otherwise they are set to -1
     *
     * @param value                       number or IM unique ID
     * @param type                        ZKCallLog.CallLogType.MISSED / OUTGOING / INCOMING / UNKNOWN
     * @param destinationType             destination types contain normal and IM call
     * @param timestamp                   timestamp
     * @param duration                    duration value
     * @param contactProviderId           _ID of call_history table, set to -1 if the call has nothing to do with a contact
     * @param contactRawContactsProviderId raw contact provider ID, set to -1 if the call has nothing to do with a contact
     * @return ZKCallLog Object
     * @deprecated please DO NOT use this API
     */
    @Deprecated
    ZKCallLog addCallLog(String value, ZKCallLog.CallLogType type, ZKTelephony.CallDestinationType destinationType, long timestamp, int duration, long contactProviderId, long contactRawContactsProviderId);

    /**
     * add call log to the call_history table, it is generally triggered by the application.
     * If the call involved in a contact, the parameters contactProviderId and contactRawContactsProviderId are fed, otherwise they are set to -1
     *
     * @param value                       number or IM unique ID
     * @param type                        ZKCallLog.CallLogType.MISSED / OUTGOING / INCOMING / UNKNOWN
     * @param destinationType             destination types contain normal and IM call
     * @param timestamp                   timestamp
     * @param duration                    duration value
     * @param contactProviderId           _ID of call_history table, set to -1 if the call has nothing to do with a contact
     * @param onCallLogAdded              callback handler
     * @deprecated please DO NOT use this API
     */
    @Deprecated
    void addCallLogInBackground(String value, ZKCallLog.CallLogType type, ZKTelephony.CallDestinationType destinationType, long timestamp, int duration, long contactProviderId, OnCallLogAdded onCallLogAdded);


    /**
     * add call log to the call_history table, it is generally triggered by the application.
     * If the call involved in a contact, the parameters contactProviderId and contactRawContactsProviderId are fed, otherwise they are set to -1
     *
     * @param value                       number or IM unique ID
     * @param type                        ZKCallLog.CallLogType.MISSED / OUTGOING / INCOMING / UNKNOWN
     * @param destinationType             destination types contain normal and IM call
     * @param timestamp                   timestamp
     * @param duration                    duration value
     * @param onCallLogAdded              callback handler
     * @deprecated please DO NOT use this API
     */
    @Deprecated
    void addCallLogInBackground(String value, ZKCallLog.CallLogType type, ZKTelephony.CallDestinationType destinationType, long timestamp, int duration, OnCallLogAdded onCallLogAdded);


    /**
     * read call log from the cursor
     *
     * @param cursor the cursor object
     * @return the call log information.
     */
    ZKCallLog readCallLogFromCursor(Cursor cursor);

    /**
     * query most recent call logs of IM/Realtime. Requires querying the Other tables to get specific information. Without limit number
     *
     * @return Cursor object to access the call_history
     */
    Cursor queryCallLogs();

    /**
     * query most recent call logs of IM/Realtime. Requires querying the Other tables to get specific information. With specific limit number
     *
     * @param limitNumber the max number of call log you want, active when larger than 0
     * @return Cursor object to access the call_history
     */
    Cursor queryCallLogs(int limitNumber);

    /**
     * delete a giving call logs of IM/Realtime
     *
     * @param callLog call log entity
     */
    void deleteCallLog(ZKCallLog callLog);

    /**
     * clear all call logs of IM/Realtime， <em>not including VoiceMail</em>
     *
     * @return the number of deleted call logs
     */
    int deleteAllCallLogs();

    /**
     * clear all call logs of IM/Realtime， <em>not including VoiceMail</em>
     *
     * @param callback callback after async finish
     */
    void deleteAllCallLogsInBackground(ZKCallbacks.ZKIntegerCallback callback);

    /**
     * Mark call log as seen
     * @param logID log ID
     */
    void markAsSeen(long logID);

    /**
     *  SDK will get the sub log of call log
     *
     * @param callLogID the id of the call log
     * @return Array of sub call log
     */
    List<ZKCallSubLog> getSubLogsOfCallLog(long callLogID);

    /**
     *  async way to get the sub log of call log
     *
     * @param callLogID the id of the call log
     * @param callbacks ZKListCallback callback
     */

    void getSubLogsOfCallLogInBackground(long callLogID, ZKCallbacks.ZKListCallback<ZKCallSubLog> callbacks);


    /**
     * Get call log through logID
     *
     * @param logID identity number of log
     *
     * @return call log
     */
    ZKCallLog getCallLogById(long logID);

    /**
     * Get call through intent
     *
     * @param intent broadcast intent of incoming call / missed call
     * @return call log
     */
    ZKCallLog getCallLogByIntent(Intent intent);

    /**
     * Get last call log
     *
     * @return call log
     */
    ZKCallLog getLastCallLog();

    /**
     * Get total unseen logCount
     *
     * @return total no of unseen call logs
     */
    int getTotalUnseenCallLogs();

    /**
     * Get all unseen log count
     *
     * @return all unseen call logs
     */
    ArrayList<ZKCallLog> getAllUnseenMissedCallLogs();

    /**
     *
     * AddCallLogCallback to deliver result on call log created and synced
     *
     */
    public interface OnCallLogAdded {

        /**
         * Add success
         *
         * @param callLog the log information
         */
        void onSuccess(ZKCallLog callLog);

        /**
         * Add failed
         *
         * @param errorType     The failure error code
         * @param errorMessage  The failure description
         */
        void onError(int errorType, String errorMessage);
    }
}
