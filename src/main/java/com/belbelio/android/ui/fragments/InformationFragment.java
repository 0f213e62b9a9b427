/*
 * Builds an information screen of four tappable rows and sends each tap to another screen or to a
 * dialog. onCreateView inflates the layout and gives each row its own listener tagged with an ITEM
 * value. It hides the import/export row when a boolean resource is false, and it picks the invite
 * row's label from the active profile. On a click, the listener maps its ITEM to an intent built
 * by SimpleDefaultActivity.getIntent, or for the invite row opens the invite dialog directly. An
 * activity is started only when an intent was built.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class InformationFragment extends BaseFragment
{


   /**
    * Tags which row a listener belongs to; the switch in onClick handles each of the four values.
    */
   private enum ITEM
   {
      GlobalRates, Support, InviteToVyke, ImportExport;
   }


   /**
    * Filled in during onCreateView from the profile manager; it can be null when no profile is
    * active.
    */
   private ZKProfile mCurrentProfile;


   @SuppressLint({"InflateParams"})
   @Override
   public View
   onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
   {
      View retValue = inflater.inflate(R.layout.fragment_information, null);

      LinearLayout globalRates = retValue.findViewById(R.id.info_global_rates);
      LinearLayout supports = retValue.findViewById(R.id.info_support);
      LinearLayout import_export = retValue.findViewById(R.id.import_export_view);
      LinearLayout inviteFriends = retValue.findViewById(R.id.info_invite_to_vyke);
      TextView inviteTxt = (ZalteriaTextView) retValue.findViewById(R.id.info_invite_to_application);

      globalRates.setOnClickListener(new OnItemClickListener(ITEM.GlobalRates));
      supports.setOnClickListener(new OnItemClickListener(ITEM.Support));
      inviteFriends.setOnClickListener(new OnItemClickListener(ITEM.InviteToVyke));
      import_export.setOnClickListener(new OnItemClickListener(ITEM.ImportExport));

      // The row keeps its click listener either way; only its visibility decides whether the user
      // can reach it.
      if (getResources().getBoolean(R.bool.ENABLE_IMPORT_EXPORT))
         import_export.setVisibility(View.VISIBLE);
      else
         import_export.setVisibility(View.GONE);


      mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
      // Only a non-null SIM profile gets the invite text with the app name formatted in; a null or
      // non-SIM profile falls back to the share-my-number text.
      if (mCurrentProfile != null && mCurrentProfile.isSimProfile())
         inviteTxt.setText(String.format(Utility.getStringResource(R.string.COMMON_Invite_contacts_to_Vyke_android), Utility.getAppName()));
      else
         inviteTxt.setText(Utility.getStringResource(R.string.COMMON_ShareMy_Number));

      return retValue;
   }


   /**
    * One instance is created per row and holds the ITEM it was built with for the fragment's
    * lifetime.
    */
   private class OnItemClickListener implements View.OnClickListener
   {
      private ITEM mItem;


      public OnItemClickListener(ITEM item)
      {
         mItem = item;
      }


      @Override
      public void
      onClick(View v)
      {
         // Stays null for InviteToVyke, which opens a dialog instead, so the check after the
         // switch skips startActivity for that row.
         Intent intent = null;
         switch (mItem) {
            case GlobalRates:
               intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_GLOBAL_RATES_FRAGMENT);
               break;
            case Support:
               intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_SUPPORT_SCREEN);
               break;
            case InviteToVyke:
               ZalteriaUIUtil.openInvieFriendDialog(getActivity());
               break;
            case ImportExport:
               intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_IMPORT_EXPORT_SCREEN);
               break;
         }

         if (intent != null)
            startActivity(intent);
      }
   }
}
