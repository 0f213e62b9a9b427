/*
 * Builds cascading popup menus, anchored to a view, for contact lists, conversation messages,
 * recent calls and voicemail entries. Each public function creates a CascadePopupMenu with the
 * shared text-color styler and enables group dividers. It then adds items whose click listeners
 * either call back into a caller-supplied listener or block and unblock numbers through the SDK's
 * IM manager, and finally shows the menu. Block state is read once, while the menu is built, and
 * both the block item's label and its action follow that snapshot. Any number equal to the ongoing
 * call's number, compared in bare format ignoring case, is left untouched.
 */
package com.belbelio.android.util

import android.text.TextUtils
import android.view.View
import androidx.core.view.MenuCompat
import com.belbelio.android.R
import com.belbelio.android.ZalteriaCallManager
import com.belbelio.android.model.Call
import com.belbelio.android.ui.adapter.RecentCallListAdapter
import com.belbelio.android.ui.fragments.ConversationFragment
import com.zalteria.sdk.android.ZKContact
import com.zalteria.sdk.android.ZKMessage
import com.zalteria.sdk.android.ZalteriaSDK
import com.zalteria.sdk.android.internal.innerapi.InnerAPI
import me.saket.cascade.CascadePopupMenu

/**
 * Holds no fields, so each helper builds a fresh menu on every call and nothing carries over
 * between menus.
 */
object MenuHelper {

    /**
     * Applies the same popup text color resource to both menu titles and menu items, so every menu
     * from this helper looks the same; a new Styler is created for each menu.
     */
    private fun cascadeMenuStyler(): CascadePopupMenu.Styler {
        return CascadePopupMenu.Styler(
                menuTitle = {
                    it.titleView.setTextColor(Utility.getColorResource(R.color.popup_menu_text_color))
                },
                menuItem = {
                    it.titleView.setTextColor(Utility.getColorResource(R.color.popup_menu_text_color))
                }
        )
    }

    //===========================================================================================//
    // region ContactList Menu
    //===========================================================================================//
    fun contactListMenuHelper(anchor: View, contact: ZKContact) {
        // All identifiers of the contact. They are the candidates for blocking, although only the
        // first one decides the block state.
        val numbers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact)

        // A contact without identifiers has nothing to block, so no menu is built or shown at all.
        if (numbers.size == 0) return

        // Only the first identifier's status is checked, and it sets both the label and the
        // direction for every identifier. For example, if the first number is blocked and the
        // second is not, the label reads unblock and a click calls unblock on both.
        val numberBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(numbers[0].value)

        val cascadePopupMenu = CascadePopupMenu(
                anchor.context, anchor, styler = cascadeMenuStyler()
        )

        // Initialize menu and set click listeners.
        val popupMenu = cascadePopupMenu.menu
        MenuCompat.setGroupDividerEnabled(popupMenu, true)

        // Block/Un Block Item
            popupMenu.add(
                    if (numberBlocked) Utility.getStringResource(R.string.CONVERSATION_unblock_contact_btn) else Utility.getStringResource(R.string.CONVERSATION_block_contact_btn)
            ).setOnMenuItemClickListener {


                // The ongoing call's number is converted to bare format so it can be compared with
                // the contact's numbers however each is formatted. It stays null when no call is
                // active, which disables the skip below.
                val call: Call? = ZalteriaCallManager.getInstance().getCurrentCall()
                val currentNumber: String?

                if (call != null) {
                    currentNumber = InnerAPI.getContactsManager().toBareFormat(call.mobileNumber)
                } else {
                    currentNumber = null
                }

                // Each non-empty identifier is toggled, except the one matching the ongoing call.
                for (id in numbers) {
                    val number = id.value
                    if (!TextUtils.isEmpty(number)) {
                        val bareNumber = InnerAPI.getContactsManager().toBareFormat(number)
                        // Leave the number of the ongoing call untouched
                        if (currentNumber != null && currentNumber.equals(bareNumber, ignoreCase = true)) {
                            continue
                        }
                        // The direction comes from numberBlocked, captured when the menu was
                        // built, not re-read at click time.
                        if (numberBlocked) {
                            ZalteriaSDK.getIMManager().unblockUserPhoneNumber(number)
                        } else {
                            ZalteriaSDK.getIMManager().blockUserPhoneNumber(number)
                        }
                    }
                }


                // Returning true marks the click as handled.
                true
            }
        cascadePopupMenu.show()
    }
//endregion

    //===========================================================================================//
    // region Conversation menu helper
    //===========================================================================================//

    interface ConversationMenuActionListener {
        fun copyText(selectedMessage: ZKMessage)
        fun share(selectedMessage: ZKMessage)
        fun delete(selectedMessage: ZKMessage)
    }

    fun conversationMenu(anchor: View, zkMessage: ZKMessage, listener: ConversationMenuActionListener) {
        val cascadePopupMenu = CascadePopupMenu(
                anchor.context, anchor, styler = cascadeMenuStyler()
        )

        // Initialize menu and set click listeners.
        val popupMenu = cascadePopupMenu.menu
        MenuCompat.setGroupDividerEnabled(popupMenu, true)

        // The copy entry depends on the attachment type. Plain messages get copy, image messages
        // get copy text, and any other type gets no copy entry. Both entries call the same
        // copyText.
        when (zkMessage.attachmentType) {
            ZKMessage.ZKAttachmentType.NONE -> {
                popupMenu.add(Utility.getStringResource(R.string.COMMON_copy)).setOnMenuItemClickListener {
                    listener.copyText(zkMessage)
                    true
                }
            }

            ZKMessage.ZKAttachmentType.IMAGE -> {
                popupMenu.add(Utility.getStringResource(R.string.COMMON_copy_text)).setOnMenuItemClickListener {
                    listener.copyText(zkMessage)
                    true
                }
            }
            else -> {

            }
        }

        // Share and delete are added for every message, after any copy entry, so the order is
        // copy, share, delete.
        popupMenu.add(Utility.getStringResource(R.string.COMMON_share)).setOnMenuItemClickListener {
            listener.share(zkMessage)
            true
        }
        popupMenu.add(Utility.getStringResource(R.string.COMMON_delete)).setOnMenuItemClickListener {
            listener.delete(zkMessage)
            true
        }

        cascadePopupMenu.show()
    }
    //endregion

    //===========================================================================================//
    // region RecentCall Menu
    //===========================================================================================//

    fun recentCallMenuHelper(anchor: View, number: String, listener: RecentCallListAdapter.RecentCallItemSelectedListener) {
        // Block state of this single number, captured once and used for both the label and the
        // action.
        val numberBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(number)
        val cascadePopupMenu = CascadePopupMenu(
                anchor.context, anchor, styler = cascadeMenuStyler()
        )

        // Initialize menu and set click listeners.
        val popupMenu = cascadePopupMenu.menu
        MenuCompat.setGroupDividerEnabled(popupMenu, true)

        //Create New Contact
        popupMenu.add(Utility.getStringResource(R.string.MENU_New_text))
                .setOnMenuItemClickListener {
                    listener.moveToNewContact(number)
                    true
                }

        //Free SMS
        popupMenu.add(Utility.getStringResource(R.string.COMMON_free_text))
                .setOnMenuItemClickListener {
                    // Passes -1 and an empty name alongside the number. The known-contact menu
                    // passes the real contact id and name instead.
                    listener.moveToSMS(-1, "", number)
                    true
                }

        // The label uses the number wording, chosen from the snapshot taken when the menu was
        // built.
        popupMenu.add(Utility.getStringResource(
                if (numberBlocked) R.string.CONVERSATION_unblock_number_btn else R.string.CONVERSATION_block_number_btn
        ))
                .setOnMenuItemClickListener {
                    val call: Call? = ZalteriaCallManager.getInstance().getCurrentCall()
                    val currentNumber: String?

                    if (call != null) {
                        currentNumber = InnerAPI.getContactsManager().toBareFormat(call.mobileNumber)
                    } else {
                        currentNumber = null
                    }

                    val bareNumber = InnerAPI.getContactsManager().toBareFormat(number)
                    // When the number matches the ongoing call's number, the click changes nothing
                    // but still returns true. For example, if a call is active on the same number
                    // written in another format, both bare forms are equal and the block state
                    // stays as it was.
                    if (currentNumber != null && currentNumber.equals(bareNumber, ignoreCase = true)) {

                    } else {
                        if (numberBlocked) {
                            ZalteriaSDK.getIMManager().unblockUserPhoneNumber(number)
                        } else {
                            ZalteriaSDK.getIMManager().blockUserPhoneNumber(number)
                        }


                    }
                    true
                }

        cascadePopupMenu.show()
    }

    /* Helper for Known contact */
    fun recentCallWithContactMenuHelper(
            anchor: View, contactID: Long, name: String, number: String, isFreeSMS: Boolean, listener: RecentCallListAdapter.RecentCallItemSelectedListener
    ) {
        // Block state of the contact's number, read once when the menu is built.
        val numberBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(number)
        val cascadePopupMenu = CascadePopupMenu(anchor.context, anchor, styler = cascadeMenuStyler())

        // Initialize menu and set click listeners.
        val popupMenu = cascadePopupMenu.menu
        MenuCompat.setGroupDividerEnabled(popupMenu, true)

        //Free SMS / Chat
        if (isFreeSMS) {
            popupMenu.add(Utility.getStringResource(R.string.COMMON_free_text))
                    .setOnMenuItemClickListener {
                        listener.moveToSMS(contactID, name, number)
                        true
                    }
        } else {
            popupMenu.add(Utility.getStringResource(R.string.MENU_Chat_text))
                    .setOnMenuItemClickListener {
                        listener.moveToChat(contactID, name, number)
                        true
                    }
        }

        // The label uses the contact wording, yet the action touches only this one number.
        // contactListMenuHelper, by contrast, toggles all of a contact's identifiers.
        popupMenu.add(
                Utility.getStringResource(
                        if (numberBlocked) R.string.CONVERSATION_unblock_contact_btn else R.string.CONVERSATION_block_contact_btn
                )
        ).setOnMenuItemClickListener {
            val call: Call? = ZalteriaCallManager.getInstance().getCurrentCall()
            val currentNumber: String?

            if (call != null) {
                currentNumber = InnerAPI.getContactsManager().toBareFormat(call.mobileNumber)
            } else {
                currentNumber = null
            }

            val bareNumber = InnerAPI.getContactsManager().toBareFormat(number)
            // The same ongoing-call guard as the other block items: a matching bare number is
            // skipped, and the click is still reported as handled.
            if (currentNumber != null && currentNumber.equals(bareNumber, ignoreCase = true)) {

            } else {
                if (numberBlocked) {
                    ZalteriaSDK.getIMManager().unblockUserPhoneNumber(number)
                } else {
                    ZalteriaSDK.getIMManager().blockUserPhoneNumber(number)
                }


            }

            true
        }

        cascadePopupMenu.show()
    }
//endregion

    //===========================================================================================//
// region MenuHelpers for VoiceMail
//===========================================================================================//

    fun voiceMailMenuHelper(anchor: View, number: String, listener: ConversationFragment.ConversationItemSelectedListener) {
        // Get the number details
        val contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(number);
        val cascadePopupMenu = CascadePopupMenu(
                anchor.context, anchor, styler = cascadeMenuStyler()
        )

        // Initialize menu and set click listeners.
        val popupMenu = cascadePopupMenu.menu
        MenuCompat.setGroupDividerEnabled(popupMenu, true)

        //Create New Contact
        if (contacts.size == 0) {
            popupMenu.add(Utility.getStringResource(R.string.MENU_New_text))
                    .setOnMenuItemClickListener {
                        listener.moveToNewContact(number)
                        true
                    }
        }

        //Free SMS
        popupMenu.add(Utility.getStringResource(R.string.COMMON_free_text))
                .setOnMenuItemClickListener {
                    // As in the recent-call menu, the SMS screen gets -1 and an empty name with
                    // the number.
                    listener.moveToSMS(-1, "", number)
                    true
                }

        // The label is formatted from a string resource with the number filled into its
        // placeholder.
        popupMenu.add(anchor.context.getString(R.string.COMMON_call_number, number))
                .setOnMenuItemClickListener {
                    listener.makeCall(number, "", true)
                    true
                }

        // The menu is shown only after all items are added, so it opens complete.
        cascadePopupMenu.show()
    }
//endregion

}
