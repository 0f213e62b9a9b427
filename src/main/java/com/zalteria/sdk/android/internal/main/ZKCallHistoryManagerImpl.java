/*
 * Call-history manager that builds ZKCallLog records and passes storage, lookup, deletion and
 * seen-state changes to CallLogDAO and CallSubLogDAO. New logs go through addCallLogV2, which
 * resolves a display name from the address book when the given name converts to a phone number,
 * fills in the log and stores it with updateOrInsertCallLogs. The older addCallLog overloads chain
 * down to it, filling in -1 as the profile id, false for needMarkedAsViewed and the last call id
 * where those are not given. deleteAllCallLogsInBackground and getSubLogsOfCallLogInBackground run
 * their DAO work on a new thread and report through the callback on that thread.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallHistoryManager;
import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.ZKCallSubLog;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;

import java.util.ArrayList;
import java.util.List;

public class ZKCallHistoryManagerImpl implements ZKCallHistoryManager {
    private static final String TAG = "ZKCallHistoryManagerImpl";
    private static final boolean DBG = false;

    /**
     * Lazily created by getInstance and shared afterwards.
     */
    private static ZKCallHistoryManagerImpl mInstance = null;

    public static ZKCallHistoryManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKCallHistoryManagerImpl();
        }
        return mInstance;
    }

    /**
     * Uses -1 as the profile id and passes on to the eight-argument overload, which then adds the
     * last call id.
     */
    @Override
    @Deprecated
    public ZKCallLog addCallLog(
            String displayName,
            ZKCallLog.CallLogType logType,
            ZKTelephony.CallDestinationType destType,
            long timestamp,
            int duration,
            long contactIdOfZalteriaContact,
            long identifierId) {
        return addCallLog(displayName, logType, destType, timestamp, duration,
                contactIdOfZalteriaContact, identifierId, -1L);
    }

    /**
     * displayName must be non-null, since contains is called on it. A name containing 'Unknown' is
     * kept as is, with the normalized value set to its leading-plus conversion, which may be null.
     * Text that can't be converted is kept and also used as the normalized value. A phone number
     * takes the display name of the first matching contact when that name is non-empty. For
     * example, '5551234' matching 'Anna' is saved with display name 'Anna', value '5551234' and
     * its leading-plus form.
     */
    public ZKCallLog addCallLogV2(
            String displayName,
            ZKCallLog.CallLogType logType,
            ZKTelephony.CallDestinationType destType,
            long timestamp,
            int duration,
            long contactIdOfZalteriaContact,
            long identifierId,
            long profileId,
            boolean needMarkedAsViewed,
            String callId) {
        ZKCallLog callLog = new ZKCallLog();
        String normalizedDisplayName;
        String phoneNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(displayName);
        // The match is case-sensitive, so a lower-case 'unknown' goes through the phone-number
        // path.
        if (!displayName.contains("Unknown")) {
            if (null == phoneNumber) {
                // for case: display name is text
                normalizedDisplayName = displayName;
                phoneNumber = normalizedDisplayName;
            } else {
                // for case: display name is a phone number
                List<ZKContact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(phoneNumber);
                if (null == contacts || 0 == contacts.size()) {
                    // contact not found: use the phone number as display name of this call log
                    normalizedDisplayName = displayName;
                } else {
                    ZKContact contact = contacts.get(0);
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        normalizedDisplayName = contact.getDisplayName();
                    } else {
                        normalizedDisplayName = displayName;
                    }
                }
            }
        } else {
            normalizedDisplayName = displayName;
        }
        callLog.setContactId(contactIdOfZalteriaContact);
        callLog.setIdentifierId(identifierId);
        callLog.setType(logType);
        callLog.setConference(false);
        callLog.setDestinationType(destType);
        callLog.setDisplayName(normalizedDisplayName);
        callLog.setValue(displayName);
        callLog.setNormalizedValue(phoneNumber);
        callLog.setTimestamp(timestamp);
        callLog.setLastDuration(duration);
        // A fresh log starts at one sub-log with a last sub-log id of 0 and is never marked as a
        // conference here.
        callLog.setNumberOfSubCallLog(1);
        callLog.setLastSubCallLogId(0);
        callLog.setProfileId(profileId);
        callLog.setCallId(callId);

        // -1 from the DAO gives null; any other value becomes the log's id.
        long ret = CallLogDAO.getInstance().updateOrInsertCallLogs(callLog, needMarkedAsViewed);
        if (ret != -1) {
            callLog.setId(ret);
            return callLog;
        } else {
            return null;
        }
    }

    @Override
    @Deprecated
    public void addCallLogInBackground(
            final String displayName,
            final ZKCallLog.CallLogType logType,
            final ZKTelephony.CallDestinationType destType,
            final long timestamp,
            final int duration,
            final long contactIdOfZalteriaContact,
            final OnCallLogAdded callback) {

    }

    @Override
    public int deleteAllCallLogs() {
        return CallLogDAO.getInstance().deleteAllCallLogs();
    }

    /**
     * With a null callback nothing is deleted at all. Otherwise the delete runs on a new thread,
     * and onSuccess gets the row count when it is zero or more, while onError gets INTERNAL_ERROR
     * when the count is negative. Both callbacks run on the worker thread.
     */
    @Override
    public void deleteAllCallLogsInBackground(final ZKCallbacks.ZKIntegerCallback callback) {
        if (null == callback) {
            return;
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int rows = deleteAllCallLogs();
                if (rows >= 0) {
                    callback.onSuccess(rows);
                } else {
                    callback.onError(ZKReturnCode.INTERNAL_ERROR, ZKReturnCode.getCodeText(ZKReturnCode.INTERNAL_ERROR));
                }
            }
        });
        worker.start();
    }

    @Override
    public void deleteCallLog(ZKCallLog callLog) {
        CallLogDAO dao = CallLogDAO.getInstance();
        dao.deleteCallLog(callLog);
    }

    @Override
    public ArrayList<ZKCallLog> getAllUnseenMissedCallLogs() {
        return CallLogDAO.getInstance().getAllUnseenMissedCallLogs();
    }

    @Override
    public ZKCallLog getCallLogById(long id) {
        return CallLogDAO.getInstance().getCallLog(id);
    }

    @Override
    public ZKCallLog getCallLogByIntent(Intent intent) {
        // A missing extra defaults to -1, which gives null without a DAO query; a stored id of -1
        // is treated the same way.
        long id = intent.getLongExtra("call_log_index", -1);
        if (id == -1) {
            return null;
        }

        return getCallLogById(id);
    }

    @Override
    public ZKCallLog getLastCallLog() {
        return CallLogDAO.getInstance().getLatestCall();
    }

    @Override
    public List<ZKCallSubLog> getSubLogsOfCallLog(long callLogId) {
        // A new CallSubLogDAO is made for each call, while CallLogDAO is used through getInstance.
        CallSubLogDAO dao = new CallSubLogDAO();
        return dao.getSubCallLogForCallLogId(callLogId);
    }

    @Override
    public void getSubLogsOfCallLogInBackground(final long callLogId, final ZKCallbacks.ZKListCallback<ZKCallSubLog> callback) {
        if (null == callback) {
            return;
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                List<ZKCallSubLog> records = getSubLogsOfCallLog(callLogId);
                if (null == records) {
                    records = new ArrayList<>(0);
                }
                callback.onSuccess(records);
            }
        }, "query call sub logs");
        worker.start();
    }

    @Override
    public int getTotalUnseenCallLogs() {
        return CallLogDAO.getInstance().getTotalUnseenLogs();
    }

    @Override
    public void markAsSeen(long callLogId) {
        CallLogDAO.getInstance().updateLogAsSeen(callLogId);
    }

    @Override
    public Cursor queryCallLogs() {
        // Same as queryCallLogs(-1).
        return CallLogDAO.getInstance().getCallLogsCursor(-1);
    }

    @Override
    public Cursor queryCallLogs(int limitNumber) {
        return CallLogDAO.getInstance().getCallLogsCursor(limitNumber);
    }

    @Override
    public ZKCallLog readCallLogFromCursor(Cursor cursor) {
        // A null cursor gives null without reaching the DAO.
        if (null == cursor) {
            return null;
        }
        return CallLogDAO.getInstance().readCallLogFromCursor(cursor);
    }

    /**
     * Fills in false for needMarkedAsViewed and the last call id from CallLogUtils, then chains to
     * the ten-argument overload.
     */
    @Deprecated
    public ZKCallLog addCallLog(
            String displayName,
            ZKCallLog.CallLogType logType,
            ZKTelephony.CallDestinationType destType,
            long timestamp,
            int duration,
            long contactIdOfZalteriaContact,
            long identifierId, long profileId
    ) {
        return addCallLog(displayName, logType, destType, timestamp, duration,
                contactIdOfZalteriaContact, identifierId, profileId, false, CallLogUtils.getLastCallId());
    }

    /**
     * Passes every argument unchanged to addCallLogV2.
     */
    @Deprecated
    public ZKCallLog addCallLog(
            String displayName,
            ZKCallLog.CallLogType logType,
            ZKTelephony.CallDestinationType destType,
            long timestamp,
            int duration,
            long contactIdOfZalteriaContact,
            long identifierId, long profileId,
            boolean needMarkedAsViewed,
            String callId) {
        return addCallLogV2(displayName, logType, destType, timestamp, duration, contactIdOfZalteriaContact
                , identifierId, profileId, needMarkedAsViewed, callId);
    }

    @Override
    @Deprecated
    public void addCallLogInBackground(
            String displayName,
            ZKCallLog.CallLogType logType,
            ZKTelephony.CallDestinationType destType,
            long timestamp,
            int duration,
            OnCallLogAdded callback) {
    }
}
