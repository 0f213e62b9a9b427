/*
 * Sends the address book's normalized numbers to the server, learns which of them belong to
 * Zalteria users, and stores what comes back. execute builds the request from the stored customer
 * id, user token and own number, plus the array that getJsoncontactForSync makes, and then indexes
 * the reply by number. Numbers the server returned are copied onto the caller's ContactPhoneNumber
 * objects and written to ContactsZalteriaInfoCacher and ZalteriaConnectionDAO. Contacts cached as
 * users whose number was not returned may be deleted from the cache and from both DAOs. Timing
 * marks are written to the shared ContactsTempStatics singleton around the JSON build and around
 * the server call.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper.ContactPhoneNumber;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FESHelperForReadConnections {

    private static final String TAG = "FESHelperForReadConnections";
    private static final boolean DBG = false;

    /**
     * Client used for the single lookup request in execute; it is created once per helper
     * instance.
     */
    private WebApiClientV2 mPlingmAPI;

    public FESHelperForReadConnections() {
        mPlingmAPI = new WebApiClientV2();
    }

    /**
     * Will convert the phone number in addressbook to format required to check from FES. Returns null in case of exception
     */
    private JSONArray getJsoncontactForSync(ArrayList<ContactPhoneNumber> contactPhoneNumbers) {
        // read2Start and read2End bracket the JSON build, and the end mark is written on both the
        // failure and the success path.
        ContactsTempStatics.getInstance().read2Start = System.currentTimeMillis();
        JSONArray addressBookArray = new JSONArray();
        try {
            for (ContactPhoneNumber contactPhoneNumber : contactPhoneNumbers) {
                JSONObject jAddress = new JSONObject();
                // referId carries the phone data row id as text, so each entry names one address
                // book row. The number is the normalized bare form that execute later matches
                // against the reply.
                jAddress.put("referId", String.valueOf(contactPhoneNumber.phoneNumId));
                jAddress.put("number", contactPhoneNumber.normalizedBarePhoneNumber);
                addressBookArray.put(jAddress);
            }
        } catch (JSONException e) {
            ContactsTempStatics.getInstance().read2End = System.currentTimeMillis();
            // Null tells execute to stop and return false without contacting the server.
            return null;
        }
        ContactsTempStatics.getInstance().read2End = System.currentTimeMillis();
        return addressBookArray;
    }

    /**
     * Writes the capability flags and avatar that execute copied into each entry. It receives only
     * numbers the server returned, so numbers absent from the reply are not touched here.
     */
    private void updateFreephooConnections(List<ContactPhoneNumber> phoneNumbers) {
        ZalteriaConnectionDAO zalteriaConnectionDAO = ZalteriaConnectionDAO.getInstance();
        for (ContactPhoneNumber contactPhoneNumber : phoneNumbers) {
            zalteriaConnectionDAO.insertOrUpdateConnection(contactPhoneNumber.contactId, 0, contactPhoneNumber.normalizedBarePhoneNumber, contactPhoneNumber.sameReseller, contactPhoneNumber.otherCapabilities, contactPhoneNumber.avatar);
        }
    }

    /**
     * Returns false for null input, a missing customer id, a failed JSON build, no reply, a
     * non-zero status or any exception. Returns true for empty input, for a reply with no usable
     * numbers, or after a completed update. Entries that match the reply are changed in place.
     */
    public boolean execute(ArrayList<ContactPhoneNumber> contactSetFull) {

        if (contactSetFull == null) {
            return false;
        }

        // An empty list counts as success, so no request is made.
        if (contactSetFull.size() == 0) {
            return true;
        }

        try {

            JSONObject httpMetaObj = new JSONObject();
            String appName = SettingsManager.getInstance().getCustomerId();
            if (appName != null) {
                // The stored user token is itself JSON and only its token field is sent. A token
                // that does not parse throws into the catch below, which gives false.
                JSONObject tokenJson = new JSONObject(SettingsManager.getInstance().getUserToken());
                httpMetaObj.put("username", SettingsManager.getInstance().getCustomerId());
                httpMetaObj.put("userToken", tokenJson.optString("token"));
                httpMetaObj.put("phoneNumber", SettingsManager.getInstance().getUsername());

                JSONArray addressBookArray = getJsoncontactForSync(contactSetFull);
                if (addressBookArray == null) {
                    return false;
                }
                httpMetaObj.put("addressBook", addressBookArray);

                ContactsTempStatics.getInstance().fesDownStart = System.currentTimeMillis();


                JSONObject retObj = mPlingmAPI.getListOfPlingmUsers(httpMetaObj);
                ContactsTempStatics.getInstance().fesDownEnd = System.currentTimeMillis();
                if (retObj != null) {
                    FEResponseParser feResponseParser = new FEResponseParser();
                    // Status 0 is the only status handled; any other value falls through to false.
                    if (feResponseParser.getStatusCode(retObj) == 0) {
                        JSONObject jContent = feResponseParser.getContent(retObj);
                        // A missing content object or a missing addressBook array throws and ends
                        // in false.
                        JSONArray jSyncedContacs = jContent.getJSONArray("addressBook");
                        int nNoOfContacts = jSyncedContacs.length();

                        // Keyed by the number string the server sent; if the same number appears
                        // twice, the later entry wins. The values are fresh ContactPhoneNumber
                        // objects used only to carry capSame, capOther and avatar.
                        Map<String, ContactPhoneNumber> phoneNumberMapVsData = new HashMap<>();

                        String originalAvatarPath = BaseMediaHandler.getOriginalAvatarPath();
                        String originalAvatarPathWithSlash = BaseMediaHandler.getOriginalAvatarPathWithSlash();

                        // map each number returned by the server to its capabilities and avatar
                        for (int nIndex = 0; nIndex < nNoOfContacts; nIndex++) {

                            JSONObject jMetaInfo = jSyncedContacs.getJSONObject(nIndex);

                            if (jMetaInfo == null) {
                                continue;
                            }

                            // getString throws when an entry has no number, which aborts the whole
                            // sync with false instead of skipping that one entry.
                            String number = jMetaInfo.getString("number");
                            if (number != null && number.length() > 0) {
                                // Missing capability fields default to 0.
                                int nSameReseller = jMetaInfo.optInt("capSame", 0);
                                int nOtherCap = jMetaInfo.optInt("capOther", 0);

                                String serverAvatarPath = jMetaInfo.optString("avatar", "");

                                // The slash form of the original-avatar path is removed before the
                                // plain form, and each replace strips every occurrence, so the
                                // stored avatar keeps only the text outside those paths.
                                if (serverAvatarPath.contains(originalAvatarPathWithSlash)) {
                                    serverAvatarPath = serverAvatarPath.replace(originalAvatarPathWithSlash, "");
                                }

                                if (serverAvatarPath.contains(originalAvatarPath)) {
                                    serverAvatarPath = serverAvatarPath.replace(originalAvatarPath, "");
                                }

                                ContactPhoneNumber contactPhoneNumber = new ContactPhoneNumber();
                                contactPhoneNumber.sameReseller = nSameReseller;
                                contactPhoneNumber.otherCapabilities = nOtherCap;
                                contactPhoneNumber.avatar = serverAvatarPath;
                                phoneNumberMapVsData.put(number, contactPhoneNumber);
                            }
                        }


                        // This return comes before the deletion pass below, so no cached user is
                        // removed when the server recognises none of the numbers.
                        if (phoneNumberMapVsData.size() == 0) {
                            return true;
                        }

                        ArrayList<ContactPhoneNumber> recreatedList = new ArrayList<>(phoneNumberMapVsData.size());
                        // Walks the caller's list, not the reply, so every address book row with a
                        // returned number is updated; two rows with the same normalized number
                        // both receive the same data.
                        for (ContactPhoneNumber contactPhoneNumber : contactSetFull) {
                            if (phoneNumberMapVsData.containsKey(contactPhoneNumber.normalizedBarePhoneNumber)) {
                                ContactPhoneNumber data = phoneNumberMapVsData.get(contactPhoneNumber.normalizedBarePhoneNumber);
                                contactPhoneNumber.sameReseller = data.sameReseller;
                                contactPhoneNumber.otherCapabilities = data.otherCapabilities;
                                contactPhoneNumber.avatar = data.avatar;
                                recreatedList.add(contactPhoneNumber);

                            } else if (ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactPhoneNumber.contactId)) {
                                // The contact is cached as a Zalteria user, but this number was not
                                // returned. It stays only if another of its identifiers is a Zalteria
                                // one.
                                List<ZKIdentifier> zkIdentifiers = ZKAddressBookAccessor.readIdentifiersOfContact(contactPhoneNumber.contactId);
                                boolean hasOtherNumber = false;
                                if (zkIdentifiers != null) {
                                    for (int i = 0; i < zkIdentifiers.size(); i++) {
                                        ZKIdentifier identifier = zkIdentifiers.get(i);
                                        // The identifier equal to this row's raw number is
                                        // excluded, so only a different identifier flagged as
                                        // Zalteria keeps the contact.
                                        if (!identifier.getValue().equals(contactPhoneNumber.phoneNumber) && identifier.isZalteria()) {
                                            hasOtherNumber = true;
                                        }
                                    }
                                }
                                // Need to remove this contact from database
                                if (!hasOtherNumber) {
                                    // The whole contact id, not just this number, is removed from
                                    // the cache and from both DAO tables.
                                    ContactsZalteriaInfoCacher.removeContactId(contactPhoneNumber.contactId);
                                    ZalteriaConnectionDAO.getInstance().deleteContact(contactPhoneNumber.contactId);
                                    AddressBookContactsDAO.getInstance().deleteContact(contactPhoneNumber.contactId);
                                }
                            }
                        }

                        if (recreatedList.size() > 0) {
                            // The cache is refreshed before the rows are written, and an exception
                            // in either step still returns false through the catch.
                            ContactsZalteriaInfoCacher.updateZalteriaConnectionsData(recreatedList);
                            updateFreephooConnections(recreatedList);
                        }

                        return true;
                    }
                }
            }

        } catch (Exception ex) {
        }

        // Reached through a null customer id, a null reply, a non-zero status or a caught
        // exception.
        return false;
    }
}
