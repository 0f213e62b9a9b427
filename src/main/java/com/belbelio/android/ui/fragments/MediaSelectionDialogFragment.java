/*
 * Shows a no-title list dialog whose rows come from a string-array resource, and starts an image
 * or video flow for a chat when the user taps a row. Callers pass the chat id, gallery flag,
 * expiry time, new-message flag and participants through getBundle. onAttach copies these into
 * fields and builds the adapter, and onCreateView then sets that adapter on the ListView. The tap
 * handler reads those fields directly. In gallery mode every row opens ImageBucketActivity with a
 * different boolean; otherwise row 0 opens ImageShareActivity and the other rows open the video
 * recorder. When the new-message flag is set, the host activity starts the flow for a result with
 * request code 201 or 202, and the dialog then dismisses itself.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.ImageBucketActivity;
import com.belbelio.android.ui.activity.ImageShareActivity;
import com.belbelio.android.ui.activity.MsgVideoRecorder;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZKParticipant;

import java.util.ArrayList;

/**
 * This fragment shows a dialog which allows the user to
 * select the way of getting media (from the gallery or the camera)
 */
public class MediaSelectionDialogFragment extends DialogFragment
{

   /**
    * Created in onAttach, so it already exists when onCreateView attaches it to the list.
    */
   private DialogListAdapter mDialogListAdapter;

   /**
    * Every intent and result request goes through this host activity, so results come back to the
    * host rather than to this fragment.
    */
   private Activity mActivity;

   /**
    * Stays -1 when no chat id is supplied.
    */
   private long mChatId = -1;

   /**
    * When arguments exist but lack these keys, mForGallery defaults to true and mForNewMsg to
    * false.
    */
   private boolean mForGallery;
   private boolean mForNewMsg;

   /**
    * Passed unchanged to every launched screen; it is -1 when arguments exist but lack the key.
    */
   private int mExpireTime;

    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private static final String INTENT_FOR_GALLERY = "intent_for_gallery";
    private static final String INTENT_FOR_NEW_MESSAGE = "intent_for_new_message";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    /**
     * Read back as a Serializable; it is null when the caller passed null or no arguments.
     */
    private ArrayList<ZKParticipant> participants;
   private ListView mListView;

    /**
     * These keys must match the reads in onAttach; the participants list is stored as a
     * Serializable.
     */
    public static android.os.Bundle getBundle(long chatId, boolean forGallery, int expireTime,boolean
                                              forNewMsg, ArrayList<ZKParticipant> participants) {
        android.os.Bundle retValue = new android.os.Bundle();
        retValue.putLong(INTENT_CHAT_ID, chatId);
        retValue.putBoolean(INTENT_FOR_GALLERY, forGallery);
        retValue.putInt(INTENT_EXPIRE_TIME, expireTime);
        retValue.putBoolean(INTENT_FOR_NEW_MESSAGE, forNewMsg);
        retValue.putSerializable(INTENT_FOR_PARTICIPANTS,participants);
        return retValue;
    }

    @Override
    public void onAttach(android.app.Activity anchorActivity) {
        super.onAttach(anchorActivity);
        mActivity = anchorActivity;
        android.os.Bundle intentBundle = getArguments();

        // With no arguments the fields keep their initial values: chat id -1, both flags false
        // (not true), expiry 0 and participants null.
        if (intentBundle != null) {
            mChatId = intentBundle.getLong(INTENT_CHAT_ID, -1);
            mForGallery = intentBundle.getBoolean(INTENT_FOR_GALLERY, true);
            mForNewMsg = intentBundle.getBoolean(INTENT_FOR_NEW_MESSAGE, false);
            mExpireTime = intentBundle.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList<ZKParticipant>) intentBundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
      // The order of this array matters, because the click handler treats position 0 differently
      // from every other position.
      String[] mediaArray = Utility.getResource().getStringArray(
            R.array.get_media_type);
      mDialogListAdapter = new DialogListAdapter(anchorActivity, mediaArray);
   }

   @Override
   public void
   onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setShowsDialog(true);
      setStyle(STYLE_NO_TITLE, 0);
   }

   @Override
   public View
   onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.voca_simple_dialog_listview, null);
      mListView = (ListView) view.findViewById(R.id.listView);

      mListView.setAdapter(mDialogListAdapter);
      return view;
   }

   /**
    * Binds each string to a row with an icon and a click listener that launches the flow for that
    * position.
    */
   private class DialogListAdapter extends BaseAdapter
   {

      private String[] mList;
      private LayoutInflater mInflater;

      class ViewHolder
      {
         TextView title;
         ImageView imageView;
      }

      public DialogListAdapter(Context context, String[] list)
      {
         mList = list;
         mInflater = LayoutInflater.from(context);
      }

      @Override
      public int
      getCount()
      {
         return mList.length;
      }

      @Override
      public Object
      getItem(int position)
      {
         return mList[position];
      }

      @Override
      public long
      getItemId(int position)
      {
         return position;
      }

      @Override
      public View
      getView(int position, View convertView, ViewGroup parent)
      {
         ViewHolder holder;
         // A recycled row reuses the holder stored in its tag, which saves a second set of view
         // lookups.
         if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.dialog_invite_more_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgIcon);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         holder.title.setText(mList[position]);

         // The icon depends on a substring match against the localized image label, while the
         // action depends on position; the two agree only if the array puts rows in the expected
         // order.
         if (mList[position]
               .contains(Utility.getStringResource(R.string.MEDIASELECTION_image))) {
            holder.imageView.setImageDrawable(ThemeUtil.convertThemeDrawable(
                  R.drawable.popup_gallery,
                  Utility.getColorResource(R.color.profile_image_selector_icon_color)));
         } else {
            holder.imageView.setImageDrawable(ThemeUtil.convertThemeDrawable(
                  R.drawable.popup_camera,
                  Utility.getColorResource(R.color.profile_image_selector_icon_color)));
         }
         // The listener is replaced on every bind because a recycled view may have belonged to
         // another position.
         convertView.setOnClickListener(new OnListItemClickListener(position));
         return convertView;
      }

      private class OnListItemClickListener implements View.OnClickListener
      {
         private int mPosition;

         public OnListItemClickListener(int position)
         {
            mPosition = position;
         }

         @Override
         public void
         onClick(View v)
         {
            // In gallery mode, position 0 passes false and any other position passes true as the
            // second ImageBucketActivity argument.
            if (mForGallery) {
               Intent intent = new Intent(mActivity, ImageBucketActivity.class);
               if (mPosition == 0) {
                  intent.putExtras(ImageBucketActivity.getBundle(mChatId, false, mExpireTime,
                          mForNewMsg, participants));
               } else {
                  intent.putExtras(ImageBucketActivity.getBundle(mChatId, true, mExpireTime,
                          mForNewMsg, participants));
               }

               // Request codes 201 (gallery) and 202 (camera or video) let the host tell the two
               // flows apart in its result callback.
               if (mForNewMsg) {
                  mActivity.startActivityForResult(intent, 201);
               } else {
                  mActivity.startActivity(intent);
               }
            } else {
               // Position 0 builds the image share screen from ImageShareFragment's bundle; any
               // other position gets the recorder intent.
               Intent intent = null;
               if (mPosition == 0) {
                  intent = new Intent(mActivity, ImageShareActivity.class);
                  intent.putExtras(ImageShareFragment.getBundle(mChatId, false, mExpireTime,
                          mForNewMsg, participants));
               } else {
                  intent = MsgVideoRecorder.getIntent(mChatId, mExpireTime, mActivity, mForNewMsg, participants);
               }

               if (mForNewMsg) {
                  mActivity.startActivityForResult(intent, 202);
               } else {
                  mActivity.startActivity(intent);
               }
            }

            // Every branch dismisses the dialog after starting its activity.
            dismiss();
         }
      }
   }
}
