/*
 * Builds chat messages, sends them through the Zalteria SDK, and turns message states and system
 * message bodies into display text. Each instance holds one chat and one message builder. The
 * setters write into that builder, and sendMessage passes the builder and chat to a background
 * task. The task sends off the main thread and then plays the outgoing-message sound only if no
 * exception was caught. Because the task gets the builder object itself, every setter call belongs
 * before sendMessage. The two static helpers need no instance and only read SDK and resource
 * state.
 */
package com.belbelio.android.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.belbelio.android.R;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.List;

public class MessageUtils {
    /**
     * One builder per instance that is never reset, so calling sendMessage again sends the same
     * builder with every field set so far.
     */
    private ZKMessage.ZKMessageBuilder messageBuilder;
    private ZKChat mZkChat;

    public MessageUtils(ZKChat chat) {
        this.mZkChat = chat;
        this.messageBuilder = new ZKMessage.ZKMessageBuilder();
    }

    /**
     * The chat comes from the IM manager's lookup by id and is stored exactly as that lookup
     * returns it.
     */
    public MessageUtils(long chatId) {
        this.mZkChat = ZalteriaSDK.getIMManager().getChatById(chatId);
        this.messageBuilder = new ZKMessage.ZKMessageBuilder();
    }

    /**
     * Each handled state sets a string resource id, and -1 stays as the "no match" marker; any
     * state not listed in the switch yields an empty string.
     */
    public static String getStateLocalizedString(ZKMessage.ZKMessageState state) {
        int localizedResourceID = -1;
        switch (state) {
            case Delivered: {
                localizedResourceID = R.string.MESSAGESTATE_delivered;
                break;
            }
            case Sending: {
                localizedResourceID = R.string.MESSAGESTATE_sending;
                break;
            }
            case Sent: {
                localizedResourceID = R.string.MESSAGESTATE_sent;
                break;
            }
            case Read: {
                localizedResourceID = R.string.MESSAGESTATE_read;
                break;
            }
            case Unread: {
                localizedResourceID = R.string.MESSAGESTATE_unread;
                break;
            }
            case Received: {
                localizedResourceID = R.string.MESSAGESTATE_received;
                break;
            }
            case Deleting: {
                localizedResourceID = R.string.MESSAGESTATE_deleting;
                break;
            }
            case Failed: {
                localizedResourceID = R.string.MESSAGESTATE_failed;
                break;
            }
            case Downloading: {
                localizedResourceID = R.string.MESSAGESTATE_downloading;
                break;
            }
            // AttachmentLoading is shown with the uploading label.
            case AttachmentLoading: {
                localizedResourceID = R.string.MESSAGESTATE_uploading;
                break;
            }
        }
        if (localizedResourceID != -1) {
            return Utility.getStringResource(localizedResourceID);
        } else {
            return "";
        }
    }

    /**
     * System bodies have the form PREFIX_value. For "JOIN_123", the text after the first
     * underscore is "123". That becomes the "you" string if it equals the registered number,
     * otherwise a matching contact's name, otherwise "+123", and the result is placed in the
     * joined-the-chat string.
     */
    public static SpannableStringBuilder getSystemMessage(String bodyString) {
        String registered_phone_number = ZalteriaSDK.getAccountManager()
                .getRegisteredPhoneNumber();
        SpannableStringBuilder strBuilder = new SpannableStringBuilder("");
        String contact_formated_number;
        if (!TextUtils.isEmpty(bodyString) && bodyString.contains("_")) {
            // A CHANGE body treats everything after its first underscore as the new group name and
            // skips the contact lookup entirely.
            if (bodyString.startsWith("CHANGE")) {
                contact_formated_number = bodyString.substring(bodyString.indexOf("_") + 1);
                String groupName = StringUtil.formatString(R.string.COMMON_group_name_changed, contact_formated_number);
                strBuilder.append(groupName);
                return strBuilder;
            }
            contact_formated_number = bodyString.substring(bodyString.indexOf("_") + 1);
            String display_name = null;
            // The registered number is compared with the text after the underscore as is, with no
            // plus sign added.
            if (registered_phone_number.equals(contact_formated_number)) {
                display_name = Utility.getStringResource(R.string.COMMON_you);
            } else {
                // Contacts are looked up in plus-prefixed form, so "123" is queried as "+123".
                String numberWithPlus = "+" + contact_formated_number;
                List<ZKContact> matchinglist = ZalteriaSDK.getContactsManager().
                        getContactsMatchingPhoneNumber(numberWithPlus);
                if (matchinglist != null) {
                    // Use the first contact that has a non-empty display name
                    for (ZKContact contact : matchinglist) {
                        String contactName = contact.getDisplayName();
                        if (!TextUtils.isEmpty(contactName)) {
                            display_name = contactName;
                            break;
                        }
                    }
                }
            }
            // If no contact exists or every match has an empty display name, the plus-prefixed
            // number is shown instead.
            if (display_name == null) {
                display_name = "+" + contact_formated_number;
            }

            String formated_string = "";

            // A body that has an underscore but starts with neither JOIN nor LEAVE leaves
            // formated_string empty, so an empty builder is returned.
            if (bodyString.startsWith("JOIN")) {
                formated_string = StringUtil.formatString(R.string.COMMON_joined_the_chat, display_name);
            } else if (bodyString.startsWith("LEAVE")) {
                formated_string = StringUtil.formatString(R.string.COMMON_left_the_chat, display_name);
            }
            strBuilder.append(formated_string);
        } else {
            // A body without an underscore is shown trimmed, and a null or empty body gives an
            // empty builder.
            strBuilder.append(!TextUtils.isEmpty(bodyString) ? bodyString.trim() : "");
        }
        return strBuilder;
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once;
     * it still receives this instance's single builder and chat.
     */
    public void sendMessage() {
        SendMessageAsyncTask sendMessageAsyncTask = new SendMessageAsyncTask(messageBuilder, mZkChat);
        sendMessageAsyncTask.execute();
    }

    /**
     * The path is wrapped in a file Uri, and the attachment type is set in the same call so the
     * two stay paired.
     */
    public void setAttachmentFile(String file_path, ZKMessage.ZKAttachmentType attachmentType) {
        messageBuilder.setAttachmentUri(Uri.fromFile(new File(file_path)));
        setAttachmentType(attachmentType);
    }

    public void setAttachmentPreview(byte[] attachmentPreview) {
        messageBuilder.setAttachmentPreview(attachmentPreview);
    }

    public void setAttachmentType(ZKMessage.ZKAttachmentType attachmentType) {
        messageBuilder.setAttachmentType(attachmentType);
    }

    public void setBody(String bodyString) {
        messageBuilder.setBody(bodyString);
    }

    public void setChatType(ZKChat.ZKChatType chatType) {
        messageBuilder.setChatType(chatType);
    }

    /**
     * VCFUtil supplies the path of a vCard file for the contact. A null or empty path leaves the
     * builder untouched and returns false; otherwise the file is attached with type CONTACT.
     */
    public boolean setContact(String contact_uid) {
        String vCardPath = VCFUtil.getVCard(contact_uid);
        boolean isSuccess = false;
        //Send VCF file as Attachment
        if (!TextUtils.isEmpty(vCardPath)) {
            isSuccess = true;
            setAttachmentFile(vCardPath, ZKMessage.ZKAttachmentType.CONTACT);
        }
        return isSuccess;
    }

    public void setDeliveryTS(long deliveryTS) {
        messageBuilder.setDeliveryTS(deliveryTS);
    }

    /**
     * Only latitude and longitude are set here; the four-argument overload below adds altitude and
     * accuracy on top.
     */
    public void setLocation(double latitude, double longitude) {
        messageBuilder.setLat(latitude);
        messageBuilder.setLon(longitude);
    }

    public void setSenderAlias(String senderAlias) {
        messageBuilder.setSenderAlias(senderAlias);
    }

    public void setValidFor(int validFor) {
        messageBuilder.setValidFor(validFor);
    }

    /**
     * Delegates the coordinates to the two-argument overload, then sets the remaining two fields.
     */
    public void setLocation(double latitude, double longitude, double altitude, double horizontalAccuracy) {
        setLocation(latitude, longitude);
        messageBuilder.setAltitude(altitude);
        messageBuilder.setHorizontalAccuracy(horizontalAccuracy);
    }

    private class SendMessageAsyncTask extends AsyncTask<Void, Void, Void> {
        private ZKChat mChat;
        private ZKMessage.ZKMessageBuilder mZBuilder;
        /**
         * Set on the worker thread in doInBackground and read on the main thread in onPostExecute,
         * which AsyncTask runs after doInBackground returns.
         */
        private boolean mSendFailed;

        SendMessageAsyncTask(ZKMessage.ZKMessageBuilder zkMessageBuilder, ZKChat chat) {
            this.mChat = chat;
            this.mZBuilder = zkMessageBuilder;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Both exception types mark the send as failed, but only a ZKException has its
                // stack trace printed.
                mChat.sendMessage(mZBuilder);
            } catch (ZKException e) {
                mSendFailed = true;
                e.printStackTrace();
            } catch (ZKFileTransferException ignored) {
                mSendFailed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after every send attempt; the sent sound plays only when
            // neither exception was caught above.
            if (!mSendFailed) {
                ZalteriaRingtoneManager.getInstance().playOutGoingMsgRingtone();
            }
        }
    }
}
