/*
 * Shows a no-title dialog with an invite button and a cancel button, in one of three modes chosen
 * by its arguments: sign-up reward prompt, invite one contact, or generic invitation. Callers
 * build the arguments with getBundle or getBundleForShowingSignUpReward. onAttach copies them into
 * fields, which onCreateView and the click handlers read later. In contact mode the invite button
 * opens an SMS composer for that number and, when rewards exist, also sends the number through the
 * SDK account manager; in the other modes it opens InviteFriendActivity. The dialog dismisses
 * itself on pause, and on detach it notifies hosts of two specific activity types.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.controller.InvitationAndRewardsController;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

public class InviteFriendsDialogFragment extends BaseDialogFragment
{

   /**
    * These argument keys are shared by both bundle builders and onAttach, so a changed key would
    * silently stop a value from being read.
    */
   private static final String INTENT_IS_FROM_CONTACT_DETAIL = "intent_is_from_contact_detail";
   private static final String INTENT_CONTACT_NUMBER = "intent_contact_number";
   private static final String INTENT_SIGNUP_REWARD_PROMPT = "intent_sign_up_reward_prompt";

   private boolean mIsFromContactsScreen;
   private String mContactNumber;
   /**
    * A non-empty value switches onCreateView into the sign-up reward layout.
    */
   private String mSignupRewardPrompt;


   /**
    * onAttach reads the contact number back only when isFromContactDetail is true; otherwise it is
    * ignored.
    */
   public static Bundle
   getBundle(boolean isFromContactDetail, String mContactNumber)
   {
      Bundle retVal = new Bundle();
      retVal.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, isFromContactDetail);
      retVal.putString(INTENT_CONTACT_NUMBER, mContactNumber);

      return retVal;
   }


   /**
    * Turns contact mode off, so the number key is never read; the reward text then drives the
    * title, description and button labels.
    */
   public static Bundle
   getBundleForShowingSignUpReward(String signUpRewardDisplayText)
   {
      Bundle retVal = new Bundle();
      retVal.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, false);
      retVal.putString(INTENT_SIGNUP_REWARD_PROMPT, signUpRewardDisplayText);

      return retVal;
   }


   /**
    * A null number gives "smsto:" with no recipient, so the user picks one in the composer.
    * Otherwise the number is URI-encoded so that characters like plus and space survive: "+1 555"
    * becomes "%2B1%20555".
    */
   private void
   inviteViaSMS(String number)
   {
      String numberString = "";
      if (number != null) {
         numberString = Uri.encode(number);
      }

      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("smsto:" + numberString));
      intent.putExtra("sms_body", Utility.getStringResource(R.string.SMSINVITE_body));

      // The composer starts only if some installed activity handles SENDTO; without that check
      // startActivity would throw, and instead the tap just falls through to dismiss.
      if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
         startActivity(intent);
      }
   }


   public InviteFriendsDialogFragment()
   {
      super();
      mIsFromContactsScreen = false;
   }


   @Override
   public void
   onAttach(Activity anchorActivity)
   {
      super.onAttach(anchorActivity);

      // Without arguments the defaults stay: contact mode off, no number, no reward prompt, which
      // gives the generic mode.
      Bundle intentBundle = getArguments();
      if (intentBundle != null) {
         mSignupRewardPrompt = intentBundle.getString(INTENT_SIGNUP_REWARD_PROMPT);
         this.mIsFromContactsScreen = intentBundle.getBoolean(INTENT_IS_FROM_CONTACT_DETAIL, false);
         if (this.mIsFromContactsScreen) {
            this.mContactNumber = intentBundle.getString(INTENT_CONTACT_NUMBER);
         }
      }
   }


   @Override
   public void
   onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setShowsDialog(true);
      setStyle(STYLE_NO_TITLE, 0);
   }


   @SuppressLint({"InflateParams"})
   @Override
   public View
   onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      String title, content;
      View view = inflater.inflate(R.layout.dialog_fragment_invite_friends, null);
      ZalteriaButton inviteBtn = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
      ZalteriaButton cancelBtn = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
      ImageView coinImg = view.findViewById(R.id.coin_icon);
      TextView titleView = view.findViewById(R.id.title);
      TextView desView = view.findViewById(R.id.description);

      // The reward mode sets its own title, gravity and button labels and hides the coin image;
      // the generic mode keeps the layout's button labels.
      if (!TextUtils.isEmpty(mSignupRewardPrompt)) {
         title = String.format(Utility.getResource().getString(R.string.SIGNUP_REWARD_popup_title_welcome_to), Utility.getAppName());
         titleView.setGravity(Gravity.LEFT);
         desView.setGravity(Gravity.LEFT);

         content = mSignupRewardPrompt;
         coinImg.setVisibility(View.GONE);

         inviteBtn.setText(Utility.getStringResource(R.string.SIGNUP_REWARD_popup_invite_friends));
         cancelBtn.setText(Utility.getStringResource(R.string.SIGNUP_REWARD_popup_lets_get_started));
      } else {
         // Generic-mode text comes from stored preferences and is empty when those keys were never
         // saved.
         title = ZalteriaPreferenceUtil.getInstance().getStringValue("invitation_title", "");
         content = ZalteriaPreferenceUtil.getInstance().getStringValue("invitation_description", "");
      }

      titleView.setText(title);
      desView.setText(content);

      // This runs after the reward branch, so contact mode's invite label would replace a reward
      // label if both were ever set.
      if (this.mIsFromContactsScreen) {
         inviteBtn.setText(Utility.getStringResource(R.string.CONTACTS_invite_contact));
      }

      inviteBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            // The SMS composer is tried even with a null number; the SDK invitation is sent only
            // for a non-null number and only when invitation rewards exist.
            if (mIsFromContactsScreen) {
               inviteViaSMS(mContactNumber);
               if (mContactNumber != null && InvitationAndRewardsController.hasInvitationRewards()) {
                  ArrayList<String> mobileList = new ArrayList<>();
                  mobileList.add(mContactNumber);
                  InnerAPI.getAccountManager().sendInvitationToPhoneNumbers(mobileList);
               }
            } else {
               Intent inviteIntent = new Intent(mActivity, InviteFriendActivity.class);
               startActivity(inviteIntent);
            }
            // Both paths dismiss the dialog after the invite action has started.
            dismiss();
         }
      });

      Utility.setBackground(inviteBtn, new ZalteriaColorButton(mActivity).getDrawable());

      cancelBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void
         onClick(View v)
         {
            dismiss();
         }
      });

      // Contact mode shows only the invite button; the user can still leave by touching outside
      // the dialog or pressing back.
      if (this.mIsFromContactsScreen) {
         cancelBtn.setVisibility(View.GONE);
      }

      Utility.setBackground(cancelBtn, new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.cancel_button_color)).getDrawable());

      getDialog().setCanceledOnTouchOutside(true);

      return view;
   }


   @Override
   public void
   onDetach()
   {
      super.onDetach();
      // Only these two host types are notified when the dialog goes away. The cast requires both
      // to implement ZalteriaInviteFriendDialogCancelListener.
      if (this.mActivity instanceof CallInScreenActivity || this.mActivity instanceof InviteFriendDialogActivity) {
         ZalteriaInviteFriendDialogCancelListener finishDialogListener = (ZalteriaInviteFriendDialogCancelListener) this.mActivity;
         if (finishDialogListener != null) {
            finishDialogListener.onFinishDialog();
         }
      }
   }


   @Override
   public void
   onPause()
   {
      // Dismissing here removes the dialog whenever the host leaves the foreground, so the dialog
      // is never shown again after a resume.
      super.onPause();
      dismiss();
   }

   /**
    * Hosts implement this to learn that the dialog finished; onDetach calls it only for the two
    * activity types it checks.
    */
   public interface ZalteriaInviteFriendDialogCancelListener
   {
      void onFinishDialog();
   }
}
