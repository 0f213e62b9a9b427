package com.zalteria.sdk.android.internal.main.contacts;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;

import java.util.List;

public class InnerContactsManager {
    private static final String TAG = "InnerContactsManager";
    private static final boolean DBG = false;

    /**
     * Records whether a number is a Zalteria user. Returns true only when an existing connection or
     * an address-book contact was updated.
     */
    public static boolean onZalteriaContactUpdated(final String userName, boolean isZalteria) {

        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        boolean isUpdated = false;
        if (ZalteriaConnectionDAO.getInstance().getConnectionByPhoneNumber(userName) != null) {
            ZalteriaConnectionDAO.getInstance().updateConnectionAsSameReseller(userName, isZalteria);
            isUpdated = true;
        } else {
            List<ZKContact> matchedContact = ZKAddressBookAccessor.getContactsMatchingPhoneNumber(userName);
            if ((matchedContact != null) && (matchedContact.size() > 0)) {
                for (int i = 0; i < matchedContact.size(); i++) {
                    ZKContact contact = matchedContact.get(i);
                    ZalteriaConnectionDAO.getInstance().insertOrUpdateConnection(contact.getContactId(), 0, userName, isZalteria ? 3 : 0,
                            0, null);
                }
                isUpdated = true;
            } else {
                if (!isZalteria) {
                    // A number with no contact gets a row under contact id -200. This happens only
                    // when it is not a Zalteria user and does not count as an update.
                    ZalteriaConnectionDAO.getInstance().insertOrUpdateConnection(-200L, 0, userName, 0, 0, null);
                }
            }
        }

        if (isZalteria) {
            ZalteriaConnectionDAO.getInstance().deleteContact(-200L, userName); // remove the placeholder connection for this number
        }

        // Chat state follows the flag even when no connection row changed.
        if (IMChatDAO.getInstance().isChatExits(userName, ZKChat.ZKChatType.IM)) {
            IMChatDAO.getInstance().updateChatState(userName, isZalteria ? ZKChat.ZKChatState.Created : ZKChat.ZKChatState.ReadOnly);
        }

        if (isUpdated) {
            // Caches are rebuilt off the calling thread. The DB-backed cache is reloaded first,
            // and observers are notified last, so they see refreshed data.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContactsZalteriaInfoCacher.forceReadCacheFromDB();
                    ContactsSameConnectionsProvider.updateCache();
                    ZKAddressBookAccessor.getContactAccessor().removeCacheParams();
                    ZKAddressBookAccessor.clearContactsCache();
                    ContactsChangesNotifier.getInstance().notifyObservers();
                }
            }).start();
        }
        return isUpdated;

    }
}
