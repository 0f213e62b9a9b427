/*
 * Uploads the normalized numbers of the address book to the server and reports how many contacts
 * the server counted. doUpload assembles the same credential fields as the read-connections
 * request and adds an addressBook array from getContactsInJSONFormat that holds only numbers. It
 * sends this through syncAddressBook together with the stored UserContainer. Timing marks for the
 * build and the upload go to the shared ContactsTempStatics singleton.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper.ContactPhoneNumber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FESHelperForUploadContacts {

    private static final String TAG = "FESHelperForUploadContacts";
    private static final boolean DBG = false;

    private WebApiClientV2 mPlingmAPI;

    public FESHelperForUploadContacts() {
        mPlingmAPI = new WebApiClientV2();
    }

    private JSONArray getContactsInJSONFormat(ArrayList<ContactPhoneNumber> contactSetFull) {

        // read1End is written only on success, so a failed build leaves just the start mark set.
        ContactsTempStatics.getInstance().read1Start = System.currentTimeMillis();

        // create the contacts array
        JSONArray addressBookArray = new JSONArray();
        try {
            for (ContactPhoneNumber number : contactSetFull) {
                JSONObject jAddress = new JSONObject();
                // Each entry holds only the normalized bare number, with no row id as in the read
                // request.
                jAddress.put("number", number.normalizedBarePhoneNumber);

                // add contact to the addressBook array
                addressBookArray.put(jAddress);
            }
        } catch (JSONException e) {
            return null;
        }

        ContactsTempStatics.getInstance().read1End = System.currentTimeMillis();

        return addressBookArray;
    }

    /**
     * Uploads the address book numbers. Returns -1 in case of exception, 0 if there is nothing to
     * upload or the request did not succeed, otherwise the server's noOfContacts value.
     */
    public int doUpload(ArrayList<ContactPhoneNumber> contactSetFull) {

        // Null and empty input both return 0, the same value as an unsuccessful request, so 0
        // alone does not show whether anything was sent.
        if (contactSetFull == null) {
            return 0;
        }

        if (contactSetFull.size() == 0) {
            return 0;
        }

        try {
            JSONObject httpMetaObj = new JSONObject();
            String appName = SettingsManager.getInstance().getCustomerId();
            if (appName != null) {
                String phoneNumber = SettingsManager.getInstance().getUsername();
                // A user token that is not valid JSON throws and yields -1.
                JSONObject tokenJson = new JSONObject(SettingsManager.getInstance().getUserToken());
                httpMetaObj.put("username", SettingsManager.getInstance().getCustomerId());
                httpMetaObj.put("userToken", tokenJson.optString("token"));
                httpMetaObj.put("phoneNumber", phoneNumber);

                JSONArray addressBookArray = getContactsInJSONFormat(contactSetFull);
                if (addressBookArray == null) {
                    return -1;
                }
                httpMetaObj.put("addressBook", addressBookArray);

                ContactsTempStatics.getInstance().fesUpStart = System.currentTimeMillis();
                UserContainer userContainer = SettingsManager.getInstance().getUserContainer();
                JSONObject retObj = mPlingmAPI.syncAddressBook(httpMetaObj, userContainer);

                ContactsTempStatics.getInstance().fesUpEnd = System.currentTimeMillis();

                if (retObj == null) {
                    return 0;
                }

                FEResponseParser feResponseParser = new FEResponseParser();
                // A non-zero status gives 0, while a missing content object below gives -1.
                if (feResponseParser.getStatusCode(retObj) != 0) {
                    return 0;
                }

                JSONObject jContent = feResponseParser.getContent(retObj);
                if (jContent == null) {
                    return -1;
                }

                // getInt throws when noOfContacts is missing or not numeric, and the catch turns
                // that into -1.
                return jContent.getInt("noOfContacts");
            }

        } catch (Exception e) {
            return -1;
        }

        // Reached only when no customer id is stored.
        return 0;
    }

}
