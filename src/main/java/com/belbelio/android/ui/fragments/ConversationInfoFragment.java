/*
 * Shows the details of one chat, picked by a chat id passed in the fragment arguments. It lists
 * one row per participant with call, add-contact or contact-detail actions and an optional call
 * price, and offers renaming, leaving, deleting, adding participants and blocking the single other
 * party. onAttach resolves the chat from the IM manager and onCreateView wires the buttons;
 * onActivityCreated finishes the host when no chat was found and fills the name field for group
 * chats. onResume calls update, which re-fetches the chat and rebuilds the participant list and
 * block button. A change listener, registered in onStart and removed in onStop, rebuilds the list
 * when a participant is added.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.PriceUtils;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;

public class ConversationInfoFragment extends BaseFragment {

    /**
     * Argument key for the chat id; getBundle writes it and onAttach reads it.
     */
    private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";

    private LinearLayout mParticipantList;
    private LayoutInflater mLayoutInflater;
    private ZalteriaButton mLeaveConversation;
    private ZalteriaButton mRemoveConversation;
    private ZKChat mZkChat;
    private ZalteriaEditText mConversationName;
    private RelativeLayout mConversationImage;
    private LinearLayout mConversationActionsLayout;
    private ZalteriaButton blockContactButton;

    /**
     * Set as the host activity's result just before it is finished after leaving or deleting the
     * chat, or after opening participant selection for a non-group chat.
     */
    public static final int LEAVE_CHAT_RESULT_CODE = 101;


    /**
     * Stays -1 until onAttach reads the arguments; onNewParticipantAdded re-fetches the chat only
     * when this is 0 or more.
     */
    private long mChatId = -1;
    /**
     * Non-null exactly while a callback is registered, which stops onStart from registering a
     * second one.
     */
    private ChatChangeListener mChangeListener;
    /**
     * Built once in onAttach and set on every row's free-call image; mutate() gives it its own
     * state, so tinting it does not change other users of the same drawable.
     */
    private Drawable mFreeThemeIcon;
    /**
     * Set by AddContactButton before the new-contact screen opens, and cleared by onResume, which
     * then delays the rebuild.
     */
    private boolean mMovingToAddContact = false;


    /**
     * Builds one participant row and wires its actions. A participant with a contact id above 0
     * and a non-empty display name shows that name, hides add-contact, and opens the contact
     * detail on tap. Otherwise, for example contact id 0, the row shows the mobile number, shows
     * add-contact, and opens the new-contact screen on tap. For IM chats the price is then fetched
     * only for these unknown numbers.
     */
    private View createParticipantRow(final ZKParticipant participant) {
        View v = mLayoutInflater.inflate(R.layout.msg_info_participant_list_row, null);
        final TextView nameTv = (ZalteriaTextView) v.findViewById(R.id.im_info_participant);
        final ZalteriaTextView imInfoPrice = (ZalteriaTextView) v.findViewById(R.id.im_info_price);
        final LinearLayout addContactView = (LinearLayout) v.findViewById(R.id.im_info_add_contact);
        final LinearLayout callView = (LinearLayout) v.findViewById(R.id.im_info_call);
        final ImageView freeCallImage = (ImageView)v.findViewById(R.id.free_Call_image);
        freeCallImage.setImageDrawable(mFreeThemeIcon);
             
        String displayName = participant.getDisplayName();
        // Chat types other than IM keep this true, so every row in them asks for a price.
        boolean shouldQueryPrice = true;
        // true when the participant is not a named contact
        boolean isUnknownNumber;
        // A contact id above 0 with an empty display name is handled the same as having no contact
        // at all.
        if (participant.getContactId() > 0) {
            if (!TextUtils.isEmpty(displayName)) {
                addContactView.setVisibility(View.GONE);
                v.setOnClickListener(new OpenContactDetail(participant.getContactId()));
                isUnknownNumber = false;
            } else {
                displayName = participant.getMobileNumber();
                isUnknownNumber = true;
                addContactView.setVisibility(View.VISIBLE);
                v.setOnClickListener(new AddContactButton(participant.getMobileNumber(),participant.getDisplayName()));
            }
        } else {
            displayName = participant.getMobileNumber();
            isUnknownNumber = true;
            addContactView.setVisibility(View.VISIBLE);
               v.setOnClickListener(new AddContactButton(participant.getMobileNumber(),participant.getDisplayName()));
        }
        
        // Wired in every case, even when the add-contact view has just been set to GONE.
        addContactView.setOnClickListener(new AddContactButton(participant.getMobileNumber(),participant.getDisplayName()));
        
         if (mZkChat.getChatType() == ZKChat.ZKChatType.IM) {
        	 shouldQueryPrice = isUnknownNumber;
         }

        // The price flag is passed on as the call listener's first argument, so named contacts in
        // IM chats are called with false.
        callView.setOnClickListener(new OnCallButtonListener(shouldQueryPrice, participant.getMobileNumber(), participant.getDisplayName()));        
        nameTv.setText(displayName);
        // Read once per row; mode 2 makes the callback prefer the CB_ price keys.
        final int networkMode = ZalteriaPreferenceUtil.getInstance().getIntValue("network_mode", 0);
        // The row views are captured as finals so the reply can fill the price label. The views
        // are only touched inside runOnUiThread.
        IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
            @Override
            public void onSuccess(HashMap<String, Double> prices, String countryCode, boolean isValidPhoneNumberFormat, ZKTelephony.ZKPhoneNumberType phoneNumberType, String currencyCode, String currencyPrefix, int callDuration, String callDurationMessage) {

                // Returns without touching the row when mActivity is null by the time the price
                // arrives.
                if (mActivity == null) {
                    return;
                }
               
                ZVLog.d("MM", "prices : " + prices + " country : " + countryCode);
                // -1 marks "no price". It stays when prices is null or none of the checked keys
                // exist, and the label is then hidden.
                Double price = -1.0;
                try {
                    if (prices != null) {
                        // Key choice: landlines use CB_FIXED when network mode is 2 and that key
                        // exists, else FIXED. Every other number type uses CB_MOBILE or MOBILE the
                        // same way. For example, with mode 2 and a map holding only MOBILE, the
                        // MOBILE price is used.
                        if (phoneNumberType == ZKTelephony.ZKPhoneNumberType.LANDLINE) {
                            if (networkMode == 2 && prices.containsKey("CB_FIXED")) {
                                price = prices.get("CB_FIXED");
                            } else if (prices.containsKey("FIXED")) {
                                price = prices.get("FIXED");
                            }
                        } else {
                            if (networkMode == 2 && prices.containsKey("CB_MOBILE")) {
                                price = prices.get("CB_MOBILE");
                            } else if (prices.containsKey("MOBILE")) {
                                price = prices.get("MOBILE");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
				final String priceValue;
				// A null map value, a negative price or a negative duration gives an empty string.
				// A duration above 1 multiplies price by duration and prints it with one decimal
				// plus currency prefix and per-minute suffix; price 0.02 and duration 5 give a
				// product of 0.1 before Utility.formatNumber. A duration of 0 or 1 shows the
				// single price localized for currencyCode.
				if (price == null || price < 0.0 || callDuration < 0) {
					priceValue = "";
                } else if (callDuration > 1) {
					priceValue = String.format("%.1f",
							Utility.formatNumber(price * callDuration))
							+ currencyPrefix
							+ Utility
									.getStringResource(R.string.COMMON_per_minute_suffix);
                } else {
					priceValue = PriceUtils.getLocalizedValue(Utility
							.formatNumber(price), 1, true, true, currencyCode,
							false);
                }

                // An empty value hides and clears the label; any other value shows it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	if (TextUtils.isEmpty(priceValue)) {
                    		imInfoPrice.setVisibility(View.GONE);
                    		imInfoPrice.setText("");
                    	} else {
                    		imInfoPrice.setVisibility(View.VISIBLE);
                    		imInfoPrice.setText(priceValue);
                    	}
                		
                    }
                });
            }

            @Override
            public void onError(int error, String message) {

            }
        };

		// The default currency code is passed through CurrencyUtils before the price query.
		String currencyCode = CurrencyUtils
				.getDefaultCurrencyIfProvidedNotSupported(Utility
						.getDefaultCurrencyCode());
		// Without a query, the price label is hidden and the free-call image is stretched to fill
		// its parent with the icon centered.
		if (shouldQueryPrice) {
        InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(participant.getMobileNumber(), currencyCode, callback);
        } else {
            imInfoPrice.setVisibility(View.GONE);
            final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            freeCallImage.setScaleType(ImageView.ScaleType.CENTER); 
            freeCallImage.setLayoutParams(param);
        }
        return v;
    }

    /**
     * Builds the arguments that onAttach reads back to find the chat.
     */
    public static Bundle getBundle(long chatId) {
        Bundle data = new Bundle();
        data.putLong(INTENT_DATA_CHAT_ID, chatId);
        return data;
    }

    /**
     * Does nothing without an activity or a name field; it uses the name field's window token to
     * close the soft keyboard.
     */
    private void hideKeyBoard() {
        if (mActivity == null) {
            return;
        }
        if (mConversationName != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mConversationName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Renames the chat. It shows an alert and stops when there is no chat, no IM connection, or
     * the chat is inactive. It shows the same alert when updateChatName returns false. The
     * keyboard is hidden after any attempt, but not after the early return.
     */
    private void modifyGroupChatName(String chatName) {
        if (mZkChat == null || !ZalteriaSDK.getIMManager().hasIMConnection() || (mZkChat.getChatState() == ZKChat.ZKChatState.Inactive)) {
            Utility.showInAppNotification(mActivity, R.string.ALERT_couldnt_change_conversation_name, Style.ALERT);
            return;
        }

        if (!mZkChat.updateChatName(chatName)) {
            Utility.showInAppNotification(mActivity, R.string.ALERT_couldnt_change_conversation_name, Style.ALERT);
        }
        hideKeyBoard();
    }

    /**
     * Re-reads the chat by mChatId, so each call shows its current state. When the lookup fails,
     * it returns and leaves the old views and block button as they were. For group chats the leave
     * button is shown only for the IM type; other types keep whatever visibility onCreateView gave
     * it.
     */
    private void update() {
        mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);

        if (mZkChat == null) {
            return;
        }
        if (!mZkChat.isGroupChat()) {
            mConversationImage.setVisibility(View.GONE);
            mConversationActionsLayout.setVisibility(View.GONE);
            mLeaveConversation.setVisibility(View.GONE);
        } else {
            mConversationImage.setVisibility(View.GONE);
            mConversationActionsLayout.setVisibility(View.VISIBLE);
            if (mZkChat.getChatType() == ZKChat.ZKChatType.IM) {
                mLeaveConversation.setVisibility(View.VISIBLE);
            }
        }
        List<ZKParticipant> participants = mZkChat.getParticipants();
        // Clearing first lets onResume and the change listener call this repeatedly without
        // duplicating rows.
        mParticipantList.removeAllViews();
        if (participants != null && participants.size() > 0) {
            for (int i = 0; i < participants.size(); i++) {
                ZKParticipant participant = participants.get(i);
                if (participant != null) {
                    View row = createParticipantRow(participant);
                    if (row != null) {
                        mParticipantList.addView(row);
                    }
                    // After the last participant, IM chats get an extra add-participant row. The
                    // check sits inside the null test, so a null last entry means this row is not
                    // added.
                    if (i == participants.size() - 1) {
                    	if(mZkChat.getChatType() == ZKChat.ZKChatType.IM ){
                    		View addView = mLayoutInflater.inflate(R.layout.msg_info_participant_add_contact, null);
	                        ImageView addNewParticipant = (ImageView) addView.findViewById(R.id.im_info_add_new_participant);
	                        addNewParticipant.setImageDrawable(ThemeUtil
	            						.convertThemeDrawable(
	            								R.drawable.ic_plus_icon,
	            								Utility.getColorResource(R.color.tertiary_text_color)));
                        
	                        addView.setOnClickListener(new View.OnClickListener() {
	
	                            @Override
	                            public void onClick(View v) {
	                            	// Connection and chat state are checked again at click time. A
	                            	// dual-pane main-menu host shows contact selection in its
	                            	// pane, and a single-pane main-menu host does nothing. Any
	                            	// other host opens the selection activity and, for a non-group
	                            	// chat, also finishes itself with LEAVE_CHAT_RESULT_CODE.
	                            	if (ZalteriaSDK.getIMManager().hasIMConnection()
	        						&& (ConversationInfoFragment.this.mZkChat.getChatState() != ZKChat.ZKChatState.Inactive)) {
	                                Intent i;
		                                // add participants
		                                if (mActivity instanceof MainMenuItemsActivity) {
		                                    MainMenuItemsActivity activity = (MainMenuItemsActivity) mActivity;
		                                    if (activity.isDualPane() == true) {
		                                        activity.showMsgContactSelectionInDualPane(mZkChat.getId());
		                                    }
		                                } else {
		                                    i = new Intent(mActivity, MsgContactSelectionActivity.class);
		                                    i.putExtras(MsgContactSelectionFragment.getBundle(mZkChat.getId()));
		                                    startActivity(i);
		
		                                    // Finish Conversation info activity
		                                    if (mZkChat.isGroupChat() == false) {
		                                        mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
		                                        mActivity.finish();
		                                    }
		                                }
	            							
		                            } else {
		                                Utility.showInAppNotification(mActivity, R.string.ALERT_couldnt_add_participants, Style.ALERT);
		                            }
	                            }
	                        });
	
	                        mParticipantList.addView(addView);
                    	}
                    }
                }
            }

        }
        // Only reached when the chat was found, since the null check above returns first.
        updateBlockState();
    }

    /**
     * Shows the block button only for one-to-one chats (not group, half-group or vendor) and hides
     * it otherwise. It reads participant 0, so it expects a non-empty list. One of four labels is
     * chosen: contact or number, by contact id above 0, and block or unblock, by the current
     * blocked state. The name falls back to the mobile number when the display name is empty.
     */
    private void updateBlockState(){
    	if(!mZkChat.isGroupChat() && !mZkChat.isHalfGroupChat() && !mZkChat.isVendorChat()){
    		final List<ZKParticipant> participants = mZkChat.getParticipants();
    		boolean isContactId = participants.get(0).getContactId() > 0 ;
    		final String zalteriaNumber = participants.get(0).getMobileNumber();
    		blockContactButton.setVisibility(View.VISIBLE);
    		final boolean isBlockedNumber = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(zalteriaNumber);
    		String buttonName = participants.get(0).getDisplayName();
    		if(TextUtils.isEmpty(buttonName)){
    			buttonName = participants.get(0).getMobileNumber();
    		}
    		
    		if(isContactId)
    			blockContactButton.setText(String.format(Utility.getStringResource(isBlockedNumber?R.string.CONVERSATION_unblock_contact_btn:R.string.CONVERSATION_block_contact_btn), buttonName));
    		else
    			blockContactButton.setText(String.format(Utility.getStringResource(isBlockedNumber?R.string.CONVERSATION_unblock_number_btn:R.string.CONVERSATION_block_number_btn), buttonName));
    		
    		blockContactButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // The current call's number and this participant's number are both converted
					 // with toBareFormat before they are compared.
					 Call currentCall = ZalteriaCallManager.getInstance().getCurrentCall();
					 String currentNumber = null;
	                 if (currentCall != null) {
	                    currentNumber = InnerAPI.getContactsManager().toBareFormat(currentCall.mobileNumber);
	                 }
					String zNumber = InnerAPI.getContactsManager().toBareFormat(zalteriaNumber);

                     // When this participant is the other party of the current call, the click
                     // does nothing.
                     if (currentNumber != null && currentNumber.equalsIgnoreCase(zNumber)) {
                    	
                        return;
                     } else {
                    
                		// isBlockedNumber was captured when the button was drawn, so each click
                		// reverses the state the label showed.
                		if(isBlockedNumber)
                			ZalteriaSDK.getIMManager().unblockUserPhoneNumber(zalteriaNumber);
                		else
                			ZalteriaSDK.getIMManager().blockUserPhoneNumber(zalteriaNumber);
                		
                		// Reads the blocked state again, which resets the label and replaces this
                		// listener with one holding the new state.
                		updateBlockState();
                     }
				}
			});
    		
    	}else{
    		blockContactButton.setVisibility(View.GONE);

    	}
    	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (mZkChat == null) {
            mActivity.finish();
            return;
        }
        if (mZkChat.isGroupChat()) {
            mConversationName.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);
            String chatName = mZkChat.chatName();
            mConversationName.setText(chatName);
            if (!TextUtils.isEmpty(chatName)) {
                mConversationName.setSelection(chatName.length());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mChatId = bundle.getLong(INTENT_DATA_CHAT_ID);
            mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
        }
        mLayoutInflater = LayoutInflater.from(activity);
       
        mFreeThemeIcon = ThemeUtil.convertThemeDrawable(R.drawable.icon_free_call_green_dash, Utility.getColorResource(R.color.call_msg_icon_color)).mutate();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Retaining the instance keeps fields such as mMovingToAddContact across configuration
    	// changes, while onAttach runs again for the new activity.
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View layout = inflater.inflate(R.layout.fragment_conversation_info, null);
    	blockContactButton = (ZalteriaButton) layout.findViewById(R.id.im_info__block_btn);
    	ZalteriaColorButton mDrawable =  new ZalteriaColorButton(getActivity(), Utility.getColorResource(R.color.contact_block_button_color));        
        Utility.setBackground(blockContactButton, mDrawable.getDrawable());
        blockContactButton.setTextColor(Utility.getColorResource(R.color.contact_block_button_text_color));
        
        mParticipantList = (LinearLayout) layout.findViewById(R.id.participant_list);
        mConversationActionsLayout = (LinearLayout) layout.findViewById(R.id.conversation_actions_layout);
        mConversationActionsLayout.setVisibility(View.GONE);
        mConversationImage = (RelativeLayout) layout.findViewById(R.id.im_info_conversation_image);
        mConversationImage.setVisibility(View.GONE);
        ZalteriaColorButton drawable =  new ZalteriaColorButton(getActivity(), Utility.getColorResource(R.color.contact_details_button_color));
        mLeaveConversation = (ZalteriaButton) layout.findViewById(R.id.im_info_leave_conversation);
        mRemoveConversation = (ZalteriaButton) layout.findViewById(R.id.im_info_remove_conversation);
       
        Utility.setBackground(mLeaveConversation, drawable.getDrawable());
        Utility.setBackground(mRemoveConversation, drawable.getDrawable());
        
        mConversationName = (ZalteriaEditText) layout.findViewById(R.id.info_conversation_name);
        // An empty name shows an inline error. Any other name opens a Save/Cancel confirmation,
        // and only Save calls modifyGroupChatName.
        mConversationName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_DONE is the action label set in onActivityCreated. Returning true
                // consumes it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String conversationName = mConversationName.getText().toString();
                    if (TextUtils.isEmpty(conversationName)) {
                        mConversationName.setError(Utility.getStringResource(R.string.GROUP_RENAME_enter_group_name));
                    } else {
                        DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.GROUP_RENAME_confirmation_msg), Utility.getStringResource(R.string.COMMON_save), new ZalteriaDialog.OnPositiveButtonClickListener() {
                            @Override
                            public void onClick() {
                                modifyGroupChatName(conversationName);
                            }
                        }, Utility.getStringResource(R.string.COMMON_cancel), null);
                    }
                    return true;
                }
                return false;
            }
        });

        // Only IM chats get a leave handler; for other types, and when mZkChat is null, the button
        // is hidden. On success, a dual-pane main-menu host is told the conversation is not shown,
        // a single-pane main-menu host does nothing, and any other host gets
        // LEAVE_CHAT_RESULT_CODE and is finished. On failure, an alert is shown.
        if (mZkChat != null && mZkChat.getChatType() == ZKChat.ZKChatType.IM) {
	        mLeaveConversation.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                if (mZkChat.leaveChat()) {
		                if(mActivity instanceof MainMenuItemsActivity){
		                	if(((MainMenuItemsActivity)mActivity).isDualPane()){
		                		((MainMenuItemsActivity)mActivity).setIsConversationNotShown(false); 
		                	}
		                } else {
	                		mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
	                		mActivity.finish();
	                	}
	                } else {
	                    Utility.showInAppNotification(mActivity, R.string.ALERT_couldnt_leave_conversation, Style.ALERT);
	                }
	            }
	        });
        } else {
            mLeaveConversation.setVisibility(View.GONE);
        }
        // Requires an IM connection and a chat. The result of deleteChat is not checked, and the
        // same navigation as leaving follows.
        mRemoveConversation.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                if (ZalteriaSDK.getIMManager().hasIMConnection() == false || mZkChat == null ) {
                    Utility.showInAppNotification(mActivity, R.string.ALERT_couldnt_delete_conversation, Style.ALERT);
                    return;
                }
                if (mZkChat != null) {
        			mZkChat.deleteChat();
                    if(mActivity instanceof MainMenuItemsActivity){
                    	if(((MainMenuItemsActivity)mActivity).isDualPane()){
                    		((MainMenuItemsActivity)mActivity).setIsConversationNotShown(false); 
                    	}
                    } else {
                		mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                		mActivity.finish();
                    }
				}
            }
        });
        
        return layout;
    }
	
    @Override
    public void onResume() {
        super.onResume();
        ZVLog.d("MM", "mMovingToAddContact : " + mMovingToAddContact);
        if (mMovingToAddContact) {
            mMovingToAddContact = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	update();

                }
            }, 500);
        } else {
            update();
        }

    }

    /**
     * Only onNewParticipantAdded has a body; the other callbacks do nothing.
     */
    private class ChatChangeListener implements ZKIMManager.OnChatChangedListener {

		@Override
		public void onMessageDeleted(long messageId) {

		}

		@Override
		public void onNewMessageAdded(ZKMessage message, boolean isUpdated) {

		}

		@Override
		public void onMessageDataChanged(ZKMessage message) {

		}

		@Override
		public void onComposingStateChanged(String phoneNumber, boolean isComposed) {

		}

		@Override
		public void onReceivedLastActiveStatus(String phoneNumber, String status) {

		}

		@Override
		public void onNewParticipantAdded(final ZKParticipant addedParticipant) {
			// The rebuild is posted with runOnUiThread because update changes views; nothing
			// happens once mActivity is null.
			if (mActivity == null) {
				return;
			}
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The chat is fetched again here, and update fetches it once more by the same
					// id.
					if (ConversationInfoFragment.this.mChatId >= 0) {
						mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
					}
					update();
					
				}
			});
		}

		@Override
		public void onChatNameUpdated(long chatId, String chatName) {

		}

		@Override
		public void onChatDescriptionChanged(String chatDescription) {

		}

		@Override
		public void onChatAvatarUpdated() {

		}

		@Override
		public void onChatDataChanged() {

		}
	}

    @Override
    public void onStart() {
        super.onStart();
        if (mChangeListener == null && mZkChat != null) {
            mChangeListener = new ChatChangeListener();
            ZalteriaSDK.getIMManager().registerChatChangedCallback(mZkChat.getId(), mChangeListener);
        }
    }

    @Override
    public void onStop() {
        // Unregisters by mChatId and clears the field, so the next onStart registers again.
        super.onStop();
        if (mChangeListener != null) {
            ZalteriaSDK.getIMManager().unregisterChatChangedCallback(mChatId);
            mChangeListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens the detail of the contact id captured at row creation. A dual-pane main-menu host
     * shows it in its detail pane, and a single-pane main-menu host does nothing. Any other host
     * starts the contact-detail activity from the screen resolver.
     */
    private class OpenContactDetail implements View.OnClickListener {
        private final long mContactId;

        public OpenContactDetail(long contactId) {
            super();
            mContactId = contactId;
        }

        @Override
        public void onClick(View v) {
            if (mActivity instanceof MainMenuItemsActivity) {
                MainMenuItemsActivity activity = (MainMenuItemsActivity) mActivity;
                if (activity.isDualPane() == true) {
                    activity.showContactDetailsInDetailPane(mContactId);
                }
            } else {
                Intent contactDetailIntent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY));
                contactDetailIntent.putExtras(ContactDetailFragment.getBundle(mContactId));
                startActivity(contactDetailIntent);
            }
        }

    }

    /**
     * Opens the new-contact screen, passing only the phone number. It does nothing when
     * PermissionUtil reports no contacts-read permission. The flag is set before the screen
     * starts, so the following onResume delays its rebuild.
     */
    private class AddContactButton implements View.OnClickListener {

        private final String mPhoneNumber;
        private final String mName;


        public AddContactButton(String phoneNumber, String name ) {
            mPhoneNumber = phoneNumber;
            mName = name ;
        }

        @Override
        public void onClick(View v) {
            if (PermissionUtil.hasContactsReadPermission(getActivity(), 10) == false) {
                return;
            }
            if (mActivity != null) {
                mMovingToAddContact = true;
                Intent newContactIntent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
                newContactIntent.putExtras(NewContactFragment.getExtraBundle(mPhoneNumber));
                mActivity.startActivity(newContactIntent);
            }

        }

    }

    /**
     * Opens the call screen for the row's number and name; the first flag is the row's price-query
     * decision, passed straight to Utility.moveToCallScreen.
     */
    private class OnCallButtonListener implements View.OnClickListener {
        private final boolean mIsPSTN;
        private final String mPhoneNumber;
        private final String mName;

        OnCallButtonListener(boolean isPSTN, String phoneNumber, String name) {
            mIsPSTN = isPSTN;
            mPhoneNumber = phoneNumber;
            mName = name;
        }


        @Override
        public void onClick(View v) {
            Activity activity;
            activity = mActivity;
            if (activity != null) {

                Utility.moveToCallScreen(activity, mPhoneNumber, mName, mIsPSTN, null);
                if (mZkChat != null ) {
                    mZkChat.isGroupChat();
                }
                

            }

        }
    }
}
