package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ZKLog;

import java.util.HashMap;
import java.util.List;

/**
 * Conversation list for chats, SMS or voicemail depending on Type. It binds name, preview, time,
 * unread badge and delete for each chat.
 */
public class ConversationListAdapter extends ContactBaseAdapter {
    /**
     * A last-message body equal to one of these labels, ignoring case, is an attachment. bindView
     * replaces it with localized text.
     */
    private static final String TYPE_PHOTO = ZKMessage.ZKAttachmentType.IMAGE.getValue()
	    + " Attachment";
    private static final String TYPE_AUDIO = ZKMessage.ZKAttachmentType.AUDIO.getValue()
	    + " Attachment";
    private static final String TYPE_VIDEO = ZKMessage.ZKAttachmentType.VIDEO.getValue()
	    + " Attachment";
    private static final String TYPE_LOCATION = ZKMessage.ZKAttachmentType.LOCATION.getValue()
	    + " Attachment";
    private static final String TYPE_CONTACT = ZKMessage.ZKAttachmentType.CONTACT.getValue()
	    + " Attachment";

    private Bitmap mVendorAvatorBitmap;
    private Drawable mRoundDrawable;
    /**
     * Group names are cached per ZKChat to avoid recomputing them on each bind. Empty names are
     * not stored and are recomputed, and entries are never removed.
     */
    private HashMap<ZKChat, String> mNameCache = new HashMap<ZKChat, String>();
    private boolean mIsDualPane = false;
    private long mLastSelectedConversationId = -1;
    /**
     * Decoded once per adapter and shared by all group rows.
     */
    private final Bitmap mGroupBitmap;
    private Type mType;
    private OnAdapterActionListener mActionListener;

    public interface OnAdapterActionListener {

	@Deprecated
	public void relloadList();

	public void chatDeletedByUser(long chatId, boolean needCleanConversation);

    }

    public ConversationListAdapter(Context context, Cursor cursor, boolean autoRequests,
	    OnAdapterActionListener actionListener, ContactImgLoader contactImgLoader, Type type) {
	super(context, cursor, autoRequests, contactImgLoader);
	mActionListener = actionListener;
	mGroupBitmap = BitmapFactory.decodeResource(mContext.getResources(),
		R.drawable.default_group_message);
	mRoundDrawable = ThemeUtil.getCircleRoundDrawable();
	mType = type;
    }


    @Override
    public Object getItem(int i) {
	return super.getItem(i);
    }

    /**
     * Decoded and rounded on the first vendor row, then reused for every later one.
     */
    private Bitmap getVendorAvatarBitmap() {
	if (mVendorAvatorBitmap == null) {
	    mVendorAvatorBitmap = BitmapFactory.decodeResource(mContext.getResources(),
		    R.drawable.team_voca);
	    mVendorAvatorBitmap = getRoundedBitmap(mVendorAvatorBitmap);
	}
	return mVendorAvatorBitmap;
    }

    static class ViewHolder {
	ZalteriaTextView chatName;
	ZalteriaTextView message;
	ZalteriaTextView chatTime;
	ZalteriaTextView unread;
	LinearLayout deleteLayout;
	RelativeLayout parentLayout;
	BezelImageView roundImageView;
	ImageView readOnly;

    }

    public void setIsDualPane(boolean isDualPane) {
	mIsDualPane = isDualPane;
    }

    public void setLastSelectedConversationId(long conversationID) {
	long oldId = mLastSelectedConversationId;
	mLastSelectedConversationId = conversationID;
	if (oldId != mLastSelectedConversationId) {
	    notifyDataSetChanged();
	}
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
	final ZKChat chat = ZalteriaSDK.getIMManager().readChatFromCursor(cursor);
	final ViewHolder viewHolder = (ViewHolder) view.getTag();
	// Reset recycled state: hide the read-only icon, make the badge invisible and show the time.
	// The branches below only turn these on.
	viewHolder.readOnly.setVisibility(View.GONE);
	viewHolder.unread.setVisibility(View.INVISIBLE);
	viewHolder.chatTime.setVisibility(View.VISIBLE);

	int mMessageCount = chat.getBadge();

	String msgBody;
	if (!chat.isGroupChat()) {
	    String displayname = chat.chatName();

	    ZKLog.d("Conversation", "Name : " + displayname + " chat.isVendorChat() "
		    + chat.isVendorChat());

	    if (!chat.isVendorChat()) {
		List<ZKParticipant> participantsList = chat.getParticipants();
		if (participantsList != null && participantsList.size() > 0) {
		    ZKParticipant participant = participantsList.get(0);
		    if (null != participant) {
			// One-to-one chats are named after the first participant. A contact photo is loaded
			// only when a display name exists; otherwise -1 is passed for the image.
			if (!TextUtils.isEmpty(participant.getDisplayName())) {
			    displayname = participant.getDisplayName();
			    loadImage(participant.getContactId(), viewHolder.roundImageView,
				    cursor.getPosition());
			} else {
			    // Without a display name the number is shown. "+12345" strips to "12345", which is
			    // only 5 characters, so it is shown without the "+"; "+46701234567" keeps it.
			    displayname = participant.getMobileNumber();
			    String strippedNumber = participant.getMobileNumber()
				    .replace("+", "");
			    // Short or non-numeric values are shown without the "+"
			    if (strippedNumber.length() <= 5 || !TextUtils
				    .isDigitsOnly(strippedNumber)) {
				displayname = strippedNumber;
			    }
			    loadImage(-1, viewHolder.roundImageView, cursor.getPosition());
			}
		    }
		}

		// Inactive one-to-one chats show as read-only. Group chats are also read-only once Left.
		if (chat.getChatState() == ZKChat.ZKChatState.Inactive) {
		    viewHolder.readOnly.setVisibility(View.VISIBLE);
		}

	    } else {
		List<ZKParticipant> participantsList = chat.getParticipants();
		if (participantsList != null && participantsList.size() > 0) {
		    ZKParticipant participant = participantsList.get(0);
		    displayname = participant.getDisplayName();
		    if (TextUtils.isEmpty(displayname)) {
			displayname = participant.getMobileNumber();
		    }
		}

		// Vendor chats always get the vendor avatar and are always read-only.
		viewHolder.roundImageView.setImageBitmap(getVendorAvatarBitmap());
		viewHolder.readOnly.setVisibility(View.VISIBLE);
	    }

	    viewHolder.chatName.setText(displayname);

	} else {
	    viewHolder.roundImageView.setImageBitmap(mGroupBitmap);
	    String chatName = mNameCache.get(chat);
	    if (TextUtils.isEmpty(chatName)) {
		chatName = Utility.getChatName(chat);
		mNameCache.put(chat, chatName);
	    }

	    viewHolder.chatName.setText(chatName);

	    if (chat.getChatState() == ZKChat.ZKChatState.Left
		    || chat.getChatState() == ZKChat.ZKChatState.Inactive) {
		viewHolder.readOnly.setVisibility(View.VISIBLE);
	    }

	}
	// Voicemail lists always show a fixed label instead of the message body.
	if (mType == Type.VoiceMail) {
	    msgBody = Utility.getStringResource(R.string.MENU_VoiceMail_text);
	} else {
	    msgBody = chat.getLastMsgBody();
	    if (TYPE_PHOTO.equalsIgnoreCase(msgBody)) {
		msgBody = Utility.getStringResource(R.string.COMMON_attachment_photo);
	    } else if (TYPE_AUDIO.equalsIgnoreCase(msgBody)) {
		msgBody = Utility.getStringResource(R.string.COMMON_attachment_audio);
	    } else if (TYPE_VIDEO.equalsIgnoreCase(msgBody)) {
		msgBody = Utility.getStringResource(R.string.COMMON_attachment_video);
	    } else if (TYPE_LOCATION.equalsIgnoreCase(msgBody)) {
		msgBody = Utility.getStringResource(R.string.COMMON_attachment_location);
	    } else if (TYPE_CONTACT.equalsIgnoreCase(msgBody)) {
		msgBody = Utility.getStringResource(R.string.COMMON_attachment_contact);
	    }
	}
	viewHolder.message.setText(msgBody);

	// No sender marks a system message. Its formatted text replaces the plain body set above,
	// while voicemail keeps the same fixed label.
	if (null == chat.getLastMsgSender()) {
	    SpannableStringBuilder smsg;
	    if (mType == Type.VoiceMail) {
		smsg = SpannableStringBuilder.valueOf(Utility
			.getStringResource(R.string.MENU_VoiceMail_text));
	    } else {
		smsg = MessageUtils.getSystemMessage(msgBody);
	    }
	    viewHolder.message.setText(smsg);
	}

	viewHolder.chatTime.setText(TimeUtils.getRelativeTimeSpanString(mContext,
		chat.getLastMsgTS()));
	// The unread badge takes the time's place. INVISIBLE keeps the time's space in the layout.
	if (mMessageCount > 0) {
	    viewHolder.unread.setVisibility(View.VISIBLE);

	    viewHolder.chatTime.setVisibility(View.INVISIBLE);
	}

	viewHolder.parentLayout.setOnClickListener(new OnMsgItemClickListener(chat));

	viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// The id is read before deleteChat. The second argument tells the listener whether the
		// deleted chat is the one selected in the detail pane.
		long deletedChatId = chat.getId();
		chat.deleteChat();
		mActionListener.chatDeletedByUser(deletedChatId,
			deletedChatId == mLastSelectedConversationId);
	    }
	});

	if (mIsDualPane) {
	    viewHolder.parentLayout.setSelected(mLastSelectedConversationId == chat.getId());
	} else {
	    viewHolder.parentLayout.setSelected(false);
	}

    }

    /**
     * Returns an edge×edge circle, where edge is the shorter side. The whole source is scaled into
     * that square rather than cropped, so 200×100 becomes 100×100.
     */
    public Bitmap getRoundedBitmap(Bitmap bitmap) {
	int width = bitmap.getWidth();
	int height = bitmap.getHeight();
	int edge = Math.min(width, height);

	Bitmap output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(output);
	Path path = new Path();
	path.addCircle(edge / 2f, edge / 2f, Math.min(edge, edge) / 2f, Path.Direction.CW);

	Paint paint = new Paint();
	paint.setColor(Utility.getColorResource(R.color.dark_bg_color));
	paint.setStyle(Paint.Style.FILL);
	paint.setAntiAlias(true);
	paint.setDither(true);
	paint.setFilterBitmap(true);

	RectF rectf = new RectF(0, 0, edge, edge);
	// The dark disc is drawn before clipping, so transparent pixels of the bitmap show the
	// background colour inside the circle.
	canvas.drawOval(rectf, paint);
	canvas.clipPath(path);
	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	rectf = new RectF(0, 0, edge, edge);
	canvas.drawBitmap(bitmap, src, rectf, paint);

	return output;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	ViewHolder viewHolder = new ViewHolder();
	View chatRowView = LayoutInflater.from(context).inflate(R.layout.chat_list_row, null);

	viewHolder.chatName = (ZalteriaTextView) chatRowView.findViewById(R.id.chat_name);
	viewHolder.message = (ZalteriaTextView) chatRowView.findViewById(R.id.chat_message);
	viewHolder.chatTime = (ZalteriaTextView) chatRowView.findViewById(R.id.chat_time);
	viewHolder.unread = (ZalteriaTextView) chatRowView.findViewById(R.id.unread);
	viewHolder.readOnly = (ImageView) chatRowView.findViewById(R.id.readonly);
	Utility.setBackground(viewHolder.unread, mRoundDrawable);

	viewHolder.roundImageView = (BezelImageView) chatRowView.findViewById(R.id.contactImage);
	viewHolder.deleteLayout = (LinearLayout) chatRowView.findViewById(R.id.delete_btn_container);
	viewHolder.parentLayout = (RelativeLayout) chatRowView.findViewById(R.id.front);
	chatRowView.setTag(viewHolder);
	return chatRowView;
    }

    public class OnMsgItemClickListener implements View.OnClickListener {

	private ZKChat mZkChat;

	public OnMsgItemClickListener(ZKChat chat) {
	    mZkChat = chat;

	}

	@Override
	public void onClick(View view) {
	    // Dual pane opens the chat in the detail pane only when the context is
	    // MainMenuItemsActivity. Otherwise the tap does nothing, while single pane starts a new
	    // activity.
	    if (mIsDualPane) {
		if (mContext instanceof MainMenuItemsActivity) {
		    ((MainMenuItemsActivity) mContext).showChatConversationInDetailPane(
			    mZkChat.getId(),
			    mType == Type.SMS,
			    mType == Type.VoiceMail,
			    false, true);
		    mLastSelectedConversationId = mZkChat.getId();
		    notifyDataSetChanged();

		}
	    } else {
		ZalteriaUIUtil.startConversationActivity(mContext, mZkChat.getId(),
			mType == Type.SMS, mType == Type.VoiceMail, false);
	    }

	}
    }

    public enum Type {
	Chat, SMS, VoiceMail;
    }

}
