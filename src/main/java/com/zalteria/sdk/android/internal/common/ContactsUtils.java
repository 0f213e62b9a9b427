package com.zalteria.sdk.android.internal.common;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsUtils
{
    private static final String TAG = "ContactsUtils";
    private static final boolean DBG = false;
    
    private ContactsUtils() {
    }

    /**
     * Fill fields of {@link ZKParticipant} with vendor
     * supported values.
     * <p>
     * No-op if {@code participant} is {@code null}.
     *
     * @param participant
     *         The object to fill values or {@code null}.
     */
    public static void fillVendorParticipant(ZKParticipant participant) {
        if (participant == null) {
            return;
        }

        // Set a fake contact ID for Vendor.
        participant.setContactId(0L);

        /*
         * Set the VENDOR name. Convert VENDOR string resource to string.
         */
        final int ID = ZKConfigHelper.getInstance().getVendorSupportChatNameResId();
        final String SUPPORT_NAME;
        // -1 means no resource is configured, and the fixed English name is used instead.
        if (ID != -1) {
            SUPPORT_NAME = ZalteriaSDK.getApplicationContext().getResources().getString(ID);
        } else {
            SUPPORT_NAME = "Support Team";
        }
        participant.setDisplayName(SUPPORT_NAME);
    }

    /**
     * Filter out duplicate participant and remove self.
     * <p>
     * Note: If the same user appears more than once, only the first match
     * is kept, removing the rest.
     *
     * @param participants
     *         The list of Particpants (may contain duplicates or self).
     * @return A non-null list of filtered Particpants.
     */
    public static List<ZKParticipant> filterParticipants(List<ZKParticipant> participants) {
        // Get the user ID.
        final String userId = SettingsManager.getInstance().getUsername();

        // Return the list.
        return ContactsUtils.filterParticipants(participants, userId);
    }
    /**
     * Filter out duplicate participant and remove self.
     *
     * @param participants
     *         The list of Particpants (may contain duplicates or self).
     * @param userId
     *         The user ID to exclude or {@code null}.
     * @return A non-null list of filtered Particpants.
     * @see #filterParticipants(List)
     */
    public static List<ZKParticipant> filterParticipants(
            final List<ZKParticipant> participants, 
            final String userId) {
        // Validate inputs.
        if ((participants == null) || (participants.isEmpty())) {
            // A new mutable list is returned each time, never null.
            return new ArrayList<ZKParticipant>(0);
        }

        // A null user ID becomes "". Empty identifiers are skipped below, so nothing is then
        // dropped as self.
        final String ownId = (userId == null) ? "" : userId;

        // Loop over all participants.
        final Set<String> identifiers = new HashSet<String>(participants.size());
        final List<ZKParticipant> result = new ArrayList<ZKParticipant>(participants.size());
        // Input order is kept and the first occurrence wins. Example: bare numbers "123", "123",
        // "" and "456" with own ID "456" keep only the first entry. Null elements are not allowed,
        // because getMobileNumber is called on each one.
        for (final ZKParticipant part : participants) {
            // Convert the participant's number to bare format.
            final String identifier = ZKPhoneNumberUtil.toBareFormat(part.getMobileNumber());

            // Skip participants without a usable number.
            if (TextUtils.isEmpty(identifier)) {
                continue;
            }

            // Filter out duplicates and self.
            if ((!identifiers.contains(identifier)) && 
                    (!ownId.equals(identifier))) {
                identifiers.add(identifier);

                result.add(part);
            }
        }

        // Return the list.
        return result;
    }

    public static boolean isVendorChatParticipant(String participantId) {
        return (ZKConfigHelper.getInstance().isVendorChatIdentifier(participantId));
    }
}
