/*
 * Represents one chat (IM, SMS or half-group broadcast) on top of the local chat, message and
 * participant tables and the native bridge. Sending first writes a message row in Sending state.
 * Text then goes straight to JNIBridge, while attachments are copied or encrypted into SDK folders
 * and handed to the S3 upload. A half-group send also copies the message into each recipient's own
 * one-to-one chat. Paging keeps a per-chat offset in ChatOffset, and when the local rows run short
 * it registers with IMLoadMoreNotifier before asking the bridge for archived messages; while that
 * registration exists, further loads are refused. Static maps shared by every instance hold the
 * participant lists, the chats whose archive fetch completed and pending description changes.
 */
package com.zalteria.sdk.android.internal.im;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.ZKCallbacks.ZKCallBack;
import com.zalteria.sdk.android.ZKCallbacks.ZKCommonCallback;
import com.zalteria.sdk.android.ZKCallbacks.ZKGenericCallback;
import com.zalteria.sdk.android.ZKCallbacks.ZKListCallback;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKException.ExceptionType;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZKMessage.ZKMessageType;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

public class ZKChatImpl implements ZKChat {

	private static final String TAG = "ZKChatImpl";
	private static final boolean DBG = false;
	private boolean isBookMarked;
	private int badge;
	/**
	 * Stays at Long.MAX_VALUE until setActivatedTime is called.
	 */
	private long activatedTime = Long.MAX_VALUE;
	private ZKChatState chatState;
	private ZKChatType chatType;
	private long lastMsgTS;
	private String lastMsgBody;
	private ZKParticipant lastSender;
	/**
	 * Page size used by loadMessage and queryMessages; initChatWithLimit replaces it.
	 */
	private int mLimit = 30;
	private long chatConfigUpdatedTS;
	private ZKChatFetchingState chatFetchingState;
	private String userJid;
	private boolean isGroupChat;
	private String chatID;
	private String chatDescription;
	private String name;
	private String profileId;
	private int id;
	/**
	 * Shared by all instances and keyed by chatID. It stays null until the first put and is reset
	 * to null (not emptied) by clearParticipantsCache, so every reader must check it for null.
	 */
	private static HashMap<String, List<ZKParticipant>> mParticipantsCache;
	/**
	 * Chats whose archive fetch already finished during queryMessages; queryMessages stops asking
	 * the server for these until clearArchiveFetchedCompletedChats replaces the list.
	 */
	private static ArrayList<String> archiveFetchedCompletedChats = new ArrayList<String>();
	private static final String CHANGE_TYPE_DESC = "DESCRIPTION";
	/**
	 * Pending changes keyed by chatID, then by change type (only CHANGE_TYPE_DESC is used),
	 * holding the value last sent to the server. This class only adds entries.
	 */
	private final static HashMap<String, HashMap<String, String>> mChangeDetails = new HashMap<String, HashMap<String, String>>();
	private int messagedFetchedCount;

	public int getMessagedFetchedCount() {
		return messagedFetchedCount;
	}

	public void setMessagedFetchedCount(int messagedFetchedCount) {
		this.messagedFetchedCount = messagedFetchedCount;
	}

	/**
	 * Swaps in a new list rather than clearing the old one, so any chat in it becomes eligible for
	 * a server fetch again in queryMessages.
	 */
	public static void clearArchiveFetchedCompletedChats() {
		archiveFetchedCompletedChats = new ArrayList<String>();
	}

	@Override
	public long getActivatedTime() {
		return activatedTime;
	}

	@Override
	public String getChatId() {
		return getChatID();
	}

	public String getChatID() {
		return chatID;
	}

	public void setChatId(String chatId) {
		this.chatID = chatId;
	}

	@Override
	public String chatName() {
		return name;
	}

	@Override
	public void sendComposingChatState() {
		// Composing notifications only apply to IM chats and are silently dropped with no IM
		// connection; no error reaches the caller.
		if (getChatType() != ZKChatType.IM) {
			return;
		}

		if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
			return;
		}

		JNIBridge.getBridge().sendComposingChatState(chatID, isGroupChat());
	}

	@Override
	public void sendFinishedComposingChatState() {
		// Same guards as sendComposingChatState: non-IM chats and a missing connection end the
		// call without notice.
		if (getChatType() != ZKChatType.IM) {
			return;
		}

		if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
			return;
		}

		JNIBridge.getBridge().sendFinishedComposingChatState(chatID,
				isGroupChat());
	}

	@Override
	public void queryMessages(final ZKGenericCallback<Cursor> callback) {
		queryMessages(callback, false);
	}

	@Override
	public void sendMessage(String message) throws ZKException {
		// A builder with only a body carries no attachment, so the file-transfer exception cannot
		// come from the size check and is swallowed; other ZKExceptions are rethrown unchanged.
		ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
		builder.setBody(message);
		try {
			sendMessage(builder);
		} catch (ZKFileTransferException exception) {
			// should never happen
		} catch (ZKException zkException) {
			throw zkException;
		}
	}

	@Override
	public void sendMessage(String message, int validFor) throws ZKException {
		ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
		builder.setBody(message);
		// validFor is passed through to the stored row and the builder; how it is enforced lies
		// outside this class.
		builder.setValidFor(validFor);
		try {
			sendMessage(builder);
		} catch (ZKFileTransferException exception) {
			// should never happen
		} catch (ZKException zkException) {
			throw zkException;
		}
	}

	@Override
	public void sendMessage(String message, int validFor, long deliveryTS)
			throws ZKException {
		ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
		builder.setBody(message);
		builder.setValidFor(validFor);
		// Same as the two-argument overload, plus the delivery timestamp stored on the message
		// row.
		builder.setDeliveryTS(deliveryTS);
		try {
			sendMessage(builder);
		} catch (ZKFileTransferException exception) {
			// should never happen
		} catch (ZKException zkException) {
			throw zkException;
		}
	}


	@Override
	public void sendMessage(final ZKMessageBuilder builder)
			throws ZKFileTransferException, ZKException {

		// Checked before any row is written, so a chat that is Left or Leaving gets no local
		// message at all.
		if ((getChatState() == ZKChatState.Left)
				|| (getChatState() == ZKChatState.Leaving)) {
			throw new ZKException(" You are not part of this chat, We can't send message to this chat",ExceptionType.USER_LEFT);
		}

		final int newMsgState;
		final ZKAttachmentType attachmentType = builder.getAttachmentType();
		boolean isSMS;
		String attachmentEncodingType = "";
		String fileName = "";

		// Own number with a leading "+" as the sender of the local row; also used to leave oneself
		// out of half-group recipients.
		String myMobileNumber = "+"
				+ ZKAccountManagerImpl.getInstance()
						.getRegisteredPhoneNumber();

		if (getChatType() == ZKChatType.HalfGroup) {
			// The array has one slot per participant, and the slot of one's own number stays null
			// rather than being compacted.
			String recipientNumbers[] = new String[getParticipants().size()];
			for (int i = 0; i < getParticipants().size(); i++) {
				String recipientNumber = (getParticipants().get(i))
						.getMobileNumber();
				// don't send broadcast message to one's own number
				if (!myMobileNumber.equalsIgnoreCase(recipientNumber)) {
					recipientNumbers[i] = recipientNumber;
				}
			}
			builder.setParticipants(recipientNumbers);
			
		}else if(!isGroupChat) {
			// Only one-to-one chats check the block list, and only against the first participant.
			List<ZKParticipant> participants = getParticipants();
			if((participants != null) && (participants.size() >0)) {
				ZKParticipant participant = participants.get(0);
				if(ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(participant.getMobileNumber())) {
					throw new ZKException(participant.getMobileNumber() +" is Blocked, We can't send message to this number",ExceptionType.USER_BLOCKED);
				}
			}
		}

		String messageID = ZKIMManagerImpl.getInstance().generateMessageId();


		// set the attachment file name and encoding type
		if ((attachmentType != ZKAttachmentType.NONE)) {

			if (builder.getAttachmentUri() != null) {
				fileName = FileUtils.getFileName(builder.getAttachmentUri()
						.getPath());
			}

			if (builder.isAttachmentEncryptionEnable()) {
				attachmentEncodingType = ConstantUtil.ATTACHMENT_ENCODING_TYPE;
			}
		}

		ZKMessageType messageType;
		if (!isHalfGroupChat()) {
			messageType = ZKMessageType.Normal;
		} else {
			messageType = ZKMessageType.Broadcast;
		}
		// The row is created in Sending state before any check that can still fail, so the failure
		// paths below must move it to Failed themselves.
		IMMessageDAO.getInstance().createNewMessage(messageID, null,
				builder.getBody(), builder.getCustomField1(),
				ZKMessage.ZKMessageState.Sending.ordinal(),
				ZKMessageSenderType.Self.ordinal(), myMobileNumber,
				String.valueOf(System.currentTimeMillis()), "", "",
				builder.getLat(), builder.getLon(), fileName,
				attachmentType.ordinal(), false, id, "",
				builder.getValidFor(), builder.getDeliveryTS(),
				attachmentEncodingType, builder.getHorizontalAccuracy(),
				builder.getVerticalAccuracy(), builder.getAltitude(),
				messageType);
		
		if(builder.getAttachmentPreview() != null) {
			// preview may be at most 1 MB
			if(builder.getAttachmentPreviewSize() > 1048576L) {
				IMMessageDAO.getInstance().updateMessage(messageID, ZKMessageState.Failed.ordinal());
				throw new ZKFileTransferException("Attachment preview size is too big.", ZKFileTransferException.ExceptionType.FILE_TOO_BIG);
			}
			// The preview arrives as Base64 without line breaks and is stored as a thumbnail keyed
			// by messageID.
			byte[] data = Base64.decode(builder.getAttachmentPreview(), Base64.NO_WRAP);
			ZKIMManagerImpl.getInstance().storeThumbnailInExDir(data, messageID);
		}

		// isFile is true when the builder has no attachment URI or its path is empty, so this
		// branch handles body-only messages and the else branch handles attachments.
		boolean isFile = !(builder.getAttachmentUri() != null && !TextUtils
				.isEmpty(builder.getAttachmentUri().getPath()));

		builder.setChatType(chatType);
		if (isFile) {
			// The row keeps Sending; if the bridge call below is skipped (no connection, or a
			// group still being created), nothing else moves it on here.
			newMsgState = ZKMessage.ZKMessageState.Sending.ordinal();
			boolean isGroup = isGroupChat();
			boolean isChatRegistered = false;

			if (isGroup) {
				if (getChatState() == ZKChatState.Creating) {
					ZKIMManagerImpl imManager = ZKIMManagerImpl.getInstance();
					// Only a group in Creating state can set this flag; when it comes out true the
					// condition below skips the bridge send.
					isChatRegistered = !imManager.tempIsChatCreated(chatID);
				}
			}

			boolean connected = ZKIMManagerImpl.getInstance()
					.hasIMConnection();

			if ((!isGroup || (!isChatRegistered)) && connected) {
				StringBuffer phoneNumbers = null;
				boolean phoneNumberAvailable = false;
				if (builder.getChatType() == ZKChatType.SMS) {				 
					isSMS = true;
					// For SMS the bare numbers are joined with commas into the recipients string,
					// skipping null participants and empty numbers.
					phoneNumbers = new StringBuffer();
					for (int i = 0; i < getParticipants().size(); i++) {
						ZKParticipant participant = (getParticipants().get(i));
						if(participant == null) {
							continue;
						}
						String participantMobileNumber = ZKPhoneNumberUtil.toBareFormat(participant.getMobileNumber());					
						if(!TextUtils.isEmpty(participantMobileNumber)) {
							if (i != 0) {
								phoneNumbers.append(",");
							}
							phoneNumbers.append(participantMobileNumber);
							phoneNumberAvailable = true;
					   }
					}
					// If no participant has a usable number, the method returns here. The row is
					// marked Failed, and no status row, chat update or half-group fan-out happens.
					if(!phoneNumberAvailable) {
						IMMessageDAO.getInstance().updateMessage(messageID, ZKMessageState.Failed.ordinal());
						return ;
					}
					// The recipients string is set only when at least one number was found.
					builder.setRecipients(phoneNumbers.toString());			
				}else{
				// For non-SMS chats the JNIBridge.sendMessage call below gets isSMS false.
				isSMS = false;
				}
				
				// The chat id is the destination unless it is null or the builder asks to send via
				// the user JID.
				if(chatID != null && !builder.canSendViaUserJID()) {
					JNIBridge.getBridge().sendMessage(chatID, messageID,builder, isGroup,  isSMS);
				} else {
				JNIBridge.getBridge().sendMessage(userJid, messageID, builder, isGroup,  isSMS);
				}

				// The status row records Sending for one's own bare registered number once the
				// bridge has been handed the message.
				IMMessageStatusDAO.getInstance().insertMessageStatus(
						messageID, "", ZKAccountManagerImpl.getInstance()
								.getRegisteredPhoneNumber(), newMsgState,
						String.valueOf(System.currentTimeMillis()));
			}
		} else {
			// Attachment path: the row moves to AttachmentLoading until the upload reports back.
			newMsgState = ZKMessage.ZKMessageState.AttachmentLoading.ordinal();

			Uri encFileUri;
			// With encryption on, the encrypted copy is what gets uploaded and a plain copy is
			// also kept in the temp folder; if encryption fails the row becomes Failed and nothing
			// is uploaded.
			if (builder.isAttachmentEncryptionEnable()) {
				encFileUri = storeOriginalFileInZkEncDir(messageID, builder);
				if (encFileUri == null) {
					IMMessageDAO.getInstance().updateMessage(messageID, ZKMessageState.Failed.ordinal());
					return;
				}
				storeEncTempFileInZkDir(messageID, builder);

			} else {
				// Without encryption the plain temp copy is uploaded; an encrypted copy is still
				// written to the enc folder and its result is ignored.
				encFileUri = storeOriginalFileInZkDir(
						builder.getAttachmentUri(), messageID,
						builder.getAttachmentType());
				storeOriginalFileInZkEncDir(messageID, builder);
			}

			IMMessageDAO.getInstance().updateMessage(messageID, newMsgState);

			IMMessageStatusDAO.getInstance().insertMessageStatus(messageID, "",
					myMobileNumber, newMsgState,
					String.valueOf(System.currentTimeMillis()));

			// The third argument tells the upload whether encFileUri points at encrypted content.
			ZKAmazonS3Manager.getInstance().uploadAttachmentFile(encFileUri,
					messageID, builder.isAttachmentEncryptionEnable());

			// if sending image, delete the compressed image shortly after
			// the upload has been started
			if (builder.getAttachmentType() == ZKAttachmentType.IMAGE) {
				// The delay gives the upload time to start reading before the compressed image is
				// removed.
				waitAndDelete(builder.getAttachmentUri());
			}
		}

		String targetProfileId = "";
		// A sender alias is turned into a profile id; without one the empty string is passed on.
		if (!TextUtils.isEmpty(builder.getSenderAlias())) {
			targetProfileId = ProfileDAO.getInstance()
					.getProfileIdForPhoneNumber(builder.getSenderAlias());
		}
		// Runs for every path that reaches here, including sends skipped for lack of connection.
		ZKIMManagerImpl.getInstance().updateForNewMessage(id, chatID,
				messageID, targetProfileId);


		// Fan-out: each participant's number without "+" is used as the chat id of their
		// one-to-one chat. The chat is created as Inactive when missing, then gets its own
		// Broadcast copy of the message under the same messageID and an updated last message.
		if (getChatType() == ZKChatType.HalfGroup) {
			List<ZKParticipant> participants = getParticipants();
			for (int i = 0; i < participants.size(); i++) {

				String messageRenderUserId = (participants.get(i))
						.getMobileNumber().replace("+", "");

				ZKChatImpl ZKChatImpl = IMChatDAO.getInstance().getChat(
						messageRenderUserId);
				long targetPkId;
				if (ZKChatImpl == null) {
					// Name and chat id are both the bare number, so the new chat shows the number
					// until renamed.
					targetPkId = IMChatDAO.getInstance().createChat(
							messageRenderUserId, messageRenderUserId, "",
							false, ZKChatState.Inactive);

					ZKLog.d("MM",
							"ZKChat not exists "
									+ messageRenderUserId);
				} else {
					targetPkId = ZKChatImpl.getId();
					ZKLog.d("MM",
							"ZKChat exists "
									+ (participants.get(i))
											.getMobileNumber());
				}
				// inserting into table with table chatId and updating chat
				// table using chatId
				long createdMessageId = IMMessageDAO.getInstance().createMessage(
						messageID, null, builder.getBody(),
						builder.getCustomField1(), newMsgState,
						ZKMessageSenderType.Self.ordinal(), myMobileNumber,
						String.valueOf(System.currentTimeMillis()), "", "",
						builder.getLat(), builder.getLon(), fileName,
						attachmentType.ordinal(), false, targetPkId, "",
						builder.getValidFor(), builder.getDeliveryTS(),
						attachmentEncodingType,
						builder.getHorizontalAccuracy(),
						builder.getVerticalAccuracy(), builder.getAltitude(),
						ZKMessageType.Broadcast);

				IMChatDAO.getInstance().updateLastMessageForHalfGroup(
						targetPkId,
						IMMessageDAO.getInstance().getMessageByPkId(
								createdMessageId), myMobileNumber);

			}
		}

	}

	@Override
	public ArrayList<ZKMessage> getAllAttachmentsOfType(ZKAttachmentType type) {
		return IMMessageDAO.getInstance().getAllMessageAttachmentByChatId(
				id, type);
	}

	@Override
	public long getLastMsgTS() {
		return lastMsgTS;
	}

	@Override
	public long lastMessageTimeStamp() {
		return lastMsgTS;
	}

	@Override
	public int getBadge() {
		return badge;
	}

	@Override
	public String getChatAvatarPath() {
		// false selects the full avatar; getChatThumbnailPath passes true for the thumbnail.
		return GroupAvatarHandler.getInstance().getChatAvatar(chatID, false);
	}

	@Override
	public void getChatAvatar(final ZKCallBack<Bitmap> callback) {
		GroupAvatarHandler.getInstance()
				.getChatAvatar(callback, chatID, false);
	}

	@Override
	public String getChatThumbnailPath() {
		return GroupAvatarHandler.getInstance().getChatAvatar(chatID, true);
	}

	@Override
	public void getChatThumbnail(final ZKCallBack<Bitmap> callback) {
		GroupAvatarHandler.getInstance().getChatAvatar(callback, chatID, true);
	}

	@Override
	public ZKChatState getChatState() {
		return chatState;
	}

	@Override
	public ZKChatType getChatType() {
		return chatType;
	}

	@Override
	public ZKChatFetchingState getChatFetchingState() {
		// Reads the current state from the database each call; getChatFetchingStateLocal returns
		// the field set by setChatFetchingState without touching the database.
		return IMChatDAO.getInstance().getChatWithFetchingState(chatID);
	}

	public ZKChatFetchingState getChatFetchingStateLocal() {
		return chatFetchingState;
	}

	@Override
	public String getLastMsgBody() {
		return lastMsgBody;
	}

	@Override
	public ZKMessage getLastReceivedMessage() {
		IMMessageDAO messageDao = IMMessageDAO.getInstance();
		return messageDao.getLastReceivedMessageByChatId(id);
	}

	@Override
	public ZKParticipant getLastMsgSender() {
		return lastSender;
	}

	/**
	 * The current user's affiliation is looked up with "+" plus the settings username, so the
	 * stored participant number must carry the plus.
	 */
	private ZKParticipant.ZKChatAffiliation getUserAffiliation() {
		String phoneNumber = SettingsManager.getInstance().getUsername();
		IMParticipantInfoDAO participantDao = IMParticipantInfoDAO
				.getInstance();
		return participantDao
				.getChatAffiliation(id, "+" + phoneNumber);
	}

	public long getChatConfigUpdatedTS() {
		return chatConfigUpdatedTS;
	}

	@Override
	public String getGroupChatDescription() {
		// Once a description change has been sent for this chat, every call re-reads the
		// description from the database and refreshes the field; otherwise the cached field is
		// returned as is.
		HashMap<String, String> mChangeType = mChangeDetails.get(chatID);
		String changedDescription = null;
		if (mChangeType != null) {
			changedDescription = mChangeType.get(CHANGE_TYPE_DESC);
		}
		if (!TextUtils.isEmpty(changedDescription)) {
			String description = IMChatDAO.getInstance().getDescriptionByChatId(chatID);
			chatDescription = description;
		}
		return chatDescription;
	}

	@Override
	public void addParticipants(List<ZKParticipant> participantList) {
		// Members may not add anyone. Any other affiliation clears the shared participant cache
		// for all chats before the connection check, so the cache is dropped even if nothing is
		// added.
		ZKParticipant.ZKChatAffiliation userChatAffiliation = getUserAffiliation();
		if (userChatAffiliation == ZKParticipant.ZKChatAffiliation.Member) {
			return;
		} else {
			clearParticipantsCache();
		}
		if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
			return;
		}
		participantList = ContactsUtils.filterParticipants(participantList);
		if (participantList.isEmpty()) {
			return;
		}
		// Numbers are normalised to leading-plus form before they are stored or sent.
		String mobileNumbers[] = new String[participantList.size()];
		int listSize = participantList.size();
		for (int i = 0; i < listSize; i++) {
			mobileNumbers[i] = ZKPhoneNumberUtil
					.toLeadingPlusFormat(participantList.get(i)
							.getMobileNumber());
		}
		if (ZKChatImpl.this.isHalfGroupChat()) {
			// Half-groups have no server room: participants are added locally as Members and each
			// one is announced to observers.
			IMChatDAO.getInstance().addHalfGroupParticipant(chatID, id, mobileNumbers,
					ZKParticipant.ZKChatAffiliation.Member.ordinal());
			for (int index = 0; index < participantList.size(); index++) {
				ZKParticipant zkParticipant = participantList.get(index);
				IMChangesNotifier.getInstance().notifyChatNewParticipantAddedObservers(
						id, zkParticipant);
			}
		} else
			JNIBridge.getBridge().addParticipantsToGroupChat(chatID,
					mobileNumbers);

	}

	public boolean isBookmarked() {
		return isBookMarked;
	}

	@Override
	public boolean isGroupChat() {
		return isGroupChat;
	}

	@Override
	public boolean isHalfGroupChat() {
		return (getChatType() == ZKChatType.HalfGroup);
	}

	@Override
	public boolean isVendorChat() {
		// A vendor chat needs the vendor identifier configured, a non-group chat and exactly one
		// participant whose number is a vendor number.
		boolean identifierIsSet = ZKConfigHelper.getInstance().hasVendorChatIdentifierSet();
		if(!identifierIsSet) {
			return false;
		}
		
		if (isGroupChat()) {
			return false;
		}
		
		List<ZKParticipant> participants = getParticipants();
		if(participants.size() == 1) {
			ZKParticipant participant = participants.get(0);
			return ContactsUtils.isVendorChatParticipant(participant.getMobileNumber());
		} else {
			return false;
		}
	}

	@Override
	public void markAsBookmarked(boolean isBookmarked) {
		IMChatDAO chatDao = IMChatDAO.getInstance();
		// The bookmark flag is written through updateReadStatus and then mirrored in the field.
		chatDao.updateReadStatus(getId(), isBookmarked);
		this.isBookMarked = isBookmarked;
	}

	@Override
	public void markAsUnRead() {
		IMChatDAO chatDao = IMChatDAO.getInstance();
		// Writes badge 1 only when the in-memory badge is 0; the badge field itself is not changed
		// here.
		if (badge == 0) {
			chatDao.updateBadge(getId(), 1);
		}
	}

	@Override
	public void deleteChat() {
		// An Inactive chat exists only locally, so its row is removed without contacting the
		// server.
		if (chatState == ZKChatState.Inactive) {
			IMChatDAO.getInstance().deleteChat(getId());
			return;
		}

		if (isGroupChat()) {
			if (getChatState() == ZKChatState.Left) {
				if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
					return;
				}
				// Having already left, the group is removed on the server; without a connection
				// nothing happens.
				JNIBridge.getBridge().deleteChat(chatID, true);
			} else {
				IMChatDAO chatDAO = IMChatDAO.getInstance();
				if (chatType == ZKChatType.IM) {
					if (getChatState() == ZKChatState.Deleting) {
						// do nothing
					} else {
						// The Deleting state is written before the connection check, so an offline
						// call leaves the group marked Deleting for a later leave.
						chatDAO.updateChatState(id,
								ZKChatState.Deleting);
						chatState = ZKChatState.Deleting;
					}
					if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
						return;
					}
					JNIBridge.getBridge().leaveChat(chatID);

				} else {
					// Non-IM groups have no server side, so the row is simply removed.
					chatDAO.deleteChat(id);
				}
			}
		} else {
			// delete individual 1 to 1 chat
			IMChatDAO chatDAO = IMChatDAO.getInstance();
			// One-to-one chats are marked Deleting in both the database and the field before
			// anything else.
			chatDAO.updateChatState(id, ZKChatState.Deleting);
			chatState = ZKChatState.Deleting;
			if (chatType == ZKChatType.IM) {
				if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
					return;
				}
				JNIBridge.getBridge().deleteChat(chatID, false);
			} else {
				// Non-IM one-to-one chats delete each message through deleteMessage and then
				// remove the chat row.
				final List<ZKMessageImpl> messageList = IMMessageDAO
						.getInstance().getAllMessageInListByChatId(id);
				if (messageList != null) {
					deleteMsgs(messageList);
				}
				chatDAO.deleteChat(id);
			}
		}

	}

	@Override
	public boolean leaveChat() {
		// Returns true when the leave was done or requested, false for any state other than
		// Inactive or Created, or when offline.
		if (chatState == ZKChatState.Inactive) {
			IMChatDAO.getInstance().deleteChat(getId());
			return true;
		}

		if (chatState == ZKChatState.Created) {
			if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
				return false;
			}
			// Only the database row moves to Leaving here; the chatState field keeps Created.
			IMChatDAO.getInstance().updateChatState(id,
					ZKChatState.Leaving);
			JNIBridge.getBridge().leaveChat(chatID);
			return true;
		}
		return false;
	}

	@Override
	public boolean setGroupChatAvatar(final Uri imageUri) {
		if (!isGroupChat || (chatType != ZKChatType.IM))
			return false;
		if (imageUri == null)
			return false;
		if (getUserAffiliation() == ZKParticipant.ZKChatAffiliation.Member) {
			return false;
		}

		long time = System.currentTimeMillis();
		// The random name is a name-based UUID built from the current time in milliseconds.
		byte[] abytes = String.valueOf(time).trim().getBytes();
		String randomString = UUID.nameUUIDFromBytes(abytes).toString().trim();

		final String avatarPath = imageUri.getPath();

		// Returns true once the update is handed to GroupAvatarHandler, not once the avatar is
		// stored.
		GroupAvatarHandler.getInstance().updateAvatar(avatarPath,
				randomString, false, chatID);
		return true;
	}

	@Override
	public boolean setGroupChatDescription(String description) {

		if (TextUtils.isEmpty(description)) {
			return false;
		}

		if (isGroupChat
				&& (getUserAffiliation() == ZKParticipant.ZKChatAffiliation.Member)) {
			return false;
		}

		if (isGroupChat && (chatType == ZKChatType.IM)) {

			if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
				return false;
			}

			// The trimmed text is compared case-insensitively with the cached description; an
			// equal value returns false without a request.
			String desc = description.trim();
			if (desc.equalsIgnoreCase(chatDescription)) {
				return false;
			}

			HashMap<String, String> mChangeType = mChangeDetails.get(chatID);
			if (mChangeType == null) {
				mChangeType = new HashMap<String, String>();
			}
			// The pending change is recorded before the bridge call so getGroupChatDescription
			// starts reading the database for this chat.
			mChangeType.put(CHANGE_TYPE_DESC, desc);
			mChangeDetails.put(chatID, mChangeType);
			JNIBridge.getBridge().setDescriptionForChat(chatID, desc);
			return true;

		}
		return false;
	}

	@Override
	public boolean updateChatName(String name) {

		if (chatType != ZKChatType.IM) {
			// Non-IM chats are renamed locally and return true even if no row was updated; the
			// name field changes only when a row was.
			int updated = IMChatDAO.getInstance().updateChatNameLocally(
					id, name);
			if (updated > 0) {
				this.name = name;
			}
			return true;
		}

		if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
			return false;
		}

		if (isGroupChat
				&& (getUserAffiliation() == ZKParticipant.ZKChatAffiliation.Member))
			return false;

		// For IM chats only the request is sent; the name field is not updated here.
		JNIBridge.getBridge().setNameForChat(chatID, name);
		return true;
	}

	@Override
	public List<ZKParticipant> getParticipants() {
		// A cached list is returned as is, so callers share and can change the cached instance.
		List<ZKParticipant> participantList = getParticipantFromCache(chatID);
		if (participantList != null) {
			return participantList;
		}

		String participantsString = IMChatDAO.getInstance()
				.getParticipantsByChatId(chatID);
		participantList = new ArrayList<ZKParticipant>();
		// An empty participants string yields an empty list that is not cached, so later calls hit
		// the database again.
		boolean addToParticipantCache = !TextUtils.isEmpty(participantsString);

		if (!TextUtils.isEmpty(participantsString)) {
			if (addToParticipantCache
					&& ((isGroupChat()) || (chatType == ZKChatType.HalfGroup))) {
				updateParticipants(participantList, participantsString);
			} else {
				// An SMS chat whose participants string holds more than one comma-separated number
				// is turned into a group chat, both in the field and in the database, and cached
				// as such.
				if((!isGroupChat() && (chatType != ZKChatType.HalfGroup)) && (chatType == ZKChatType.SMS)) {
					//check if it is a group SMS chat
					String[] phoneNumbers = participantsString.split(",");
					if((phoneNumbers != null) && (phoneNumbers.length >1)) {
						isGroupChat = true;
						updateParticipants(participantList, participantsString);
						putParticipantToCache(chatID, participantList);
						IMChatDAO.getInstance().updateAsGroupChat(id);
						return participantList;
					}
				}
				ZKParticipant zkParticipant = new ZKParticipant();
				String participantPhoneNumber = participantsString;

				if (participantsString == null) {
					participantPhoneNumber = IMChatDAO.getInstance()
							.getParticipantsByUserJId(userJid);
				}
				zkParticipant.setMobileNumber(participantPhoneNumber);
				zkParticipant.setChatId(id);

				if(ContactsUtils.isVendorChatParticipant(participantPhoneNumber)) {
					ContactsUtils.fillVendorParticipant(zkParticipant);
				} else {
					List<ZKContact> contacts = ZKContactsManagerImpl
							.getInstance().getContactsMatchingPhoneNumber(
									participantPhoneNumber);
					if (!(contacts == null || contacts.size() <= 0))
					{
						// With no chat name, the first matching contact is used. With a name, the
						// first contact whose display name contains it wins, else the first; for
						// example, name "Ann" with contacts "Bob" and "Ann Lee" picks "Ann Lee".
						if(TextUtils.isEmpty(name)){
							zkParticipant.setContactId(contacts.get(0).getContactId());
							zkParticipant.setDisplayName(contacts.get(0).getDisplayName());
						}else 
						{
							ZKContact contactObj = contacts.get(0);
							for(int index = 0 ; index < contacts.size() ; index++) {
								ZKContact contact = contacts.get(index);
								if(contact == null) {
									continue;
								}
								String displayName = contact.getDisplayName();
								if(TextUtils.isEmpty(displayName)){
									continue;
								}
								if(displayName.contains(name)){
									contactObj = contact;
									break;
								}
							}
							
							if(contactObj!=null){
								zkParticipant.setContactId(contactObj.getContactId());
								zkParticipant.setDisplayName(contactObj.getDisplayName());
							}
						}
					}
				}
				participantList.add(zkParticipant);
			}
		}

		if (addToParticipantCache) {
			putParticipantToCache(chatID, participantList);
		}

		return participantList;
	}

	/**
	 * Splits the comma-separated numbers, skips empty entries and takes the first matching contact
	 * for each; appends to the given list.
	 */
	private void updateParticipants(List<ZKParticipant> participantList,
			String participantsString) {
		if (TextUtils.isEmpty(participantsString)) {
			return;
		}

		String[] participants = participantsString.split(",");
		if (participants == null) {
			return;
		}

		for (int index = 0; index < participants.length; index++) {
			String participantPhoneNumber = participants[index];
			if (TextUtils.isEmpty(participantPhoneNumber))
				continue;
			ZKParticipant zkParticipant = new ZKParticipant();
			zkParticipant.setMobileNumber(participantPhoneNumber);
			zkParticipant.setChatId(id);
			List<ZKContact> contacts = ZKContactsManagerImpl.getInstance()
					.getContactsMatchingPhoneNumber(participantPhoneNumber);
			if (!(contacts == null || contacts.size() <= 0)) {
				zkParticipant.setContactId(contacts.get(0).getContactId());
				zkParticipant.setDisplayName(contacts.get(0).getDisplayName());
			}
			participantList.add(zkParticipant);
		}
	}

	/**
	 * Returns null for an empty chat id or before the cache exists, which callers treat as a miss.
	 */
	private static List<ZKParticipant> getParticipantFromCache(
			final String chatId) {
		if (TextUtils.isEmpty(chatId))
			return null;

		if (mParticipantsCache == null)
			return null;

		return mParticipantsCache
				.get(chatId);
	}

	private static void putParticipantToCache(
			String chatId, List<ZKParticipant> zkParticipants) {
		if ((chatId == null) || (zkParticipants == null))
			return;

		if (mParticipantsCache == null)
			mParticipantsCache = new HashMap<String, List<ZKParticipant>>(50);
		mParticipantsCache.put(chatId, zkParticipants);
	}

	public static void clearParticipantsCache() {
		mParticipantsCache = null;
	}

	@Override
	public int getId() {
		return id;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getUserJid() {
		return userJid;
	}

	public void setActivatedTime(long activatedTime) {
		this.activatedTime = activatedTime;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

	public void setBookMarked(boolean isBookMarked) {
		this.isBookMarked = isBookMarked;
	}

	public void setChatConfigUpdatedTS(long chatConfigUpdatedTS) {
		this.chatConfigUpdatedTS = chatConfigUpdatedTS;
	}

	public void setChatDescription(String description) {
		chatDescription = description;
	}

	public void setChatFetchingState(ZKChatFetchingState chatFetchingState) {
		this.chatFetchingState = chatFetchingState;
	}

	public void setChatState(ZKChatState state) {
		chatState = state;
	}

	public void setChatType(ZKChatType chatType) {
		this.chatType = chatType;
	}

	public void setIsGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	public void setLastMsgBody(String lastMsgBody) {
		this.lastMsgBody = lastMsgBody;
	}

	public void setLastMsgTS(long lastMsgTS) {
		this.lastMsgTS = lastMsgTS;
	}

	public void setLastSender(ZKParticipant lastSender) {
		if (lastSender != null) {
			lastSender.setChatId(id);
		}

		this.lastSender = lastSender;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setUserJid(String userJid) {
		this.userJid = userJid;
	}

	public static void newMessageAdded(long chatID) {
		// Advances this chat's offset by one so a newly added row does not shift the next page
		// onto messages already shown.
		ChatOffset.incrementOne(chatID);
	}

	@Override
	public ArrayList<ZKMessage> getLatestMessages(ZKMessageSenderType senderType, int offset) {
		return IMMessageDAO.getInstance().getLatestMessages(id, offset, senderType);
	}

	@Override
	public void makeParticipantAnOwner(ZKParticipant participant,
			ZKCommonCallback commonCallback) {
		ZKParticipant.ZKChatAffiliation userChatAffiliation = getUserAffiliation();
		// Only Owners may change affiliations. onSuccess fires right after the request is handed
		// to the bridge, not after the server confirms; the callback must not be null.
		if (userChatAffiliation != ZKParticipant.ZKChatAffiliation.Owner) {
			commonCallback
					.onError(
							-1,
							"Don't have permission for "
									+ userChatAffiliation
									+ " to change affiliation to Owner");
		} else {
			String mobileNumber = participant.getMobileNumber();
			JNIBridge.getBridge().changeAffiliationForParticipant(chatID,
					mobileNumber,
					ZKParticipant.ZKChatAffiliation.Owner.ordinal());
			commonCallback.onSuccess();
		}
	}

	@Override
	public void makeParticipantAnAdmin(ZKParticipant participant,
			ZKCommonCallback commonCallback) {
		ZKParticipant.ZKChatAffiliation userChatAffiliation = getUserAffiliation();
		// Same Owner-only rule and immediate onSuccess as makeParticipantAnOwner.
		if (userChatAffiliation != ZKParticipant.ZKChatAffiliation.Owner) {
			commonCallback
					.onError(
							-1,
							"Don't have permission for "
									+ userChatAffiliation
									+ " to change affiliation to Admin");
		} else {
			String mobileNumber = participant.getMobileNumber();
			JNIBridge.getBridge().changeAffiliationForParticipant(chatID,
					mobileNumber,
					ZKParticipant.ZKChatAffiliation.Admin.ordinal());
			commonCallback.onSuccess();
		}
	}

	@Override
	public void makeParticipantAMember(ZKParticipant participant,
			ZKCommonCallback commonCallback) {
		ZKParticipant.ZKChatAffiliation userChatAffiliation = getUserAffiliation();
		// Same Owner-only rule and immediate onSuccess as makeParticipantAnOwner.
		if (userChatAffiliation != ZKParticipant.ZKChatAffiliation.Owner) {
			commonCallback
					.onError(
							-1,
							"Don't have permission for "
									+ userChatAffiliation
									+ " to change affiliation to Member");
		} else {
			String mobileNumber = participant.getMobileNumber();
			JNIBridge.getBridge().changeAffiliationForParticipant(chatID,
					mobileNumber,
					ZKParticipant.ZKChatAffiliation.Member.ordinal());
			commonCallback.onSuccess();
		}
	}

	@Override
	public ZKMessage getMessageById(long messageId) {
		return IMMessageDAO.getInstance().getMessageByPkId(messageId);
	}

	@Override
	public void initChatWithLimit(int limit) {
		// Resets the offset first. A registered load-more listener is then unregistered, and the
		// last-active request for one-to-one chats is made only when no listener was registered.
		initializeLoadMoreValues(limit);
		if (IMLoadMoreNotifier.getInstance().hasListener(chatID)) {
			IMLoadMoreNotifier.getInstance().unregisterChatListener(chatID);
		}else {
			if (ZKConfigHelper.getInstance().canFetchLastActiveState() && !isGroupChat)
			{
				ZKLog.d(TAG, "chatId" + chatID);
				JNIBridge.getBridge().getLastActive(chatID);
			}
		}
	}

	private void initializeLoadMoreValues(int limit) {
		this.mLimit = limit;
		ChatOffset.initOffset(id);
	}

	@Override
	public ArrayList<ZKMessage> loadMessage() {

		// -1 marks an offset not yet set and counts as 0. The offset then grows by the number of
		// rows returned, capped at mLimit: with limit 30, offset 0 and 12 rows, the next call
		// starts at 12.
		long offset = ChatOffset.getCurrentOffSet(id);
		if (offset == -1L)
			offset = 0;
		ArrayList<ZKMessage> messagesList = IMMessageDAO.getInstance()
				.getMessageByChatId(id, offset, mLimit);
		offset = offset
				+ ((messagesList.size() < mLimit) ? messagesList.size() : mLimit);

		ChatOffset.setOffset(id, offset);

		return messagesList;
	}

	@Override
	public void loadMessage(ZKListCallback callback) {
		loadMessage(callback, false);

	}

	@Override
	public Cursor getUpdatedMessages() {
		// The offset here is a row count. Before the first page it defaults to mLimit, otherwise
		// the cursor covers all rows paged in so far.
		long offset = mLimit;
		long currentOffset = ChatOffset.getCurrentOffSet(id);
		if (currentOffset != -1L)
			offset = currentOffset;

		return IMMessageDAO.getInstance().getMessageByChatId(id,
				(int) offset);
	}

	@Override
	public void removeParticipant(ZKParticipant participant,
			ZKCommonCallback commonCallback) {

		if (participant == null) {
			if (commonCallback != null) {
				commonCallback.onError(-1, "participant should not be null");
			}
			return;
		}

		String participantMobileNumber = participant.getMobileNumber();

		if (TextUtils.isEmpty(participantMobileNumber)) {
			if (commonCallback != null) {
				commonCallback.onError(-1, "Mobile number should not be null");
			}
			return;
		}

		if (isHalfGroupChat()) {
			// Half-groups are edited locally and must keep at least one participant; removing the
			// last one reports -2 and asks for chat deletion instead.
			if (getParticipants() == null || getParticipants().size() <= 1) {
				if (commonCallback != null)
					commonCallback.onError(-2, "Please delete a chat instead");
				return;
			}
			IMChatDAO.getInstance().removeHalfGroupParticipant(chatID, id,
					new String[] { participantMobileNumber });
			if (commonCallback != null)
				commonCallback.onSuccess();
			return;
		}

		ZKParticipant.ZKChatAffiliation userChatAffiliation = getUserAffiliation();
		if ((userChatAffiliation != ZKParticipant.ZKChatAffiliation.Owner)
				&& (userChatAffiliation != ZKParticipant.ZKChatAffiliation.Admin)) {
			if (commonCallback != null) {
				commonCallback.onError(-2,
						"Don't have permission to remove participant");
			}
			return;
		}

		// Admins may remove only Members; Owners may remove anyone. Removal goes to the server
		// through the bridge, and onSuccess fires as soon as the request is sent.
		if (userChatAffiliation == ZKParticipant.ZKChatAffiliation.Admin) {
			IMParticipantInfoDAO participantDao = IMParticipantInfoDAO
					.getInstance();
			ZKParticipant.ZKChatAffiliation affiliationToRemove = participantDao
					.getChatAffiliation(id, participantMobileNumber);
			if (affiliationToRemove != ZKParticipant.ZKChatAffiliation.Member) {
				if (commonCallback != null) {
					commonCallback.onError(-2,
							"Admin can only remove members participants");
					return;
				}
			} else {
				JNIBridge.getBridge().removeUserFromChat(chatID,
						participantMobileNumber);
				if (commonCallback != null)
					commonCallback.onSuccess();
				return;
			}
		} else {
			JNIBridge.getBridge().removeUserFromChat(chatID,
					participantMobileNumber);
			if (commonCallback != null)
				commonCallback.onSuccess();
			return;
		}
	}

	public void loadMessage(final ZKListCallback callback,
			final boolean isArchiveFetch) {

		// Don't load messages when
		// - user is blocked

		long offset = ChatOffset.getCurrentOffSet(id);
		// While an archive fetch for this chat is pending, the call is refused with -1 rather than
		// queued.
		if (IMLoadMoreNotifier.getInstance().hasListener(chatID)) {
			callback.onError(-1, "Loading from server");
			return;
		}
		if (offset == -1L)
			offset = 0;
		ArrayList<ZKMessage> messagesList = IMMessageDAO.getInstance()
				.getMessageByChatId(id, offset, mLimit);

		// An empty local page either ends the load or starts a server fetch. During an archive
		// callback, or for a fully fetched chat, an empty list is returned; otherwise the oldest
		// archive id becomes the anchor for fetching older messages.
		if ((messagesList == null) || (messagesList.size() == 0)) {

			// if it is already fetching from archive server - return the data
			// from ZKDb
			if (isArchiveFetch) {
				callback.onSuccess(messagesList);
				return;
			}

			// if this is full-fetched chat, no need to go to server again
			if (ZKIMManagerImpl.getInstance().isFullFetchedChat(chatID)) {
				ArrayList<ZKMessage> emptyList = new ArrayList<ZKMessage>();
				callback.onSuccess(emptyList);
				return;
			}

			// The chat is marked Paginating before the block check, so a blocked one-to-one chat
			// returns with that state already set.
			IMChatDAO.getInstance().updateFetchingState(chatID,
					ZKChatFetchingState.Paginating);

			String messageId = IMMessageDAO.getInstance()
					.getFirstNonSystemArchiveIdUsingChatId(id);

			// do not fetch messages for blocked users
			if (!isGroupChat && chatType != ZKChatType.HalfGroup) {
				// Assumes a one-to-one chat has at least one participant.
				ZKParticipant participant = getParticipants().get(0);
				if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(
						participant.getMobileNumber())) {
					callback.onSuccess(messagesList);
					return;
				}
			}

			// The listener is registered before the request so the archive response finds this
			// chat and callback; it also blocks further loads until removed.
			IMLoadMoreNotifier.getInstance().registerChatListener(chatID, this,
					callback);

			JNIBridge.getBridge().getArchivedMessagesBefore(messageId,
					isGroupChat(), chatID,
					ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(isGroupChat));

		} else {

			// Same capped advance as loadMessage(): the offset grows by min(rows returned,
			// mLimit).
			offset = offset + (messagesList.size() < mLimit ? messagesList.size() : mLimit);
			callback.onSuccess(messagesList);
			ChatOffset.setOffset(id, offset);
		}
	}

	public void queryMessages(final ZKGenericCallback<Cursor> callback,
			final boolean isArchiveFetch) {

		long offset = ChatOffset.getCurrentOffSet(id);
		// With a fetch pending, the call returns without calling the callback at all.
		if ((IMLoadMoreNotifier.getInstance().hasListener(chatID))) {
			// archive is already getting fetched
			return;
		}
		if (offset == -1L) {
			// Before the first page the offset is mLimit, so the first cursor asks for one page of
			// rows.
			offset = mLimit;
		}
		Cursor cursor = IMMessageDAO.getInstance().getMessageByChatId(id, (int) offset);
		
		// A server fetch starts when the cursor is null, or when it holds fewer rows than asked
		// for and this is not the first page. With mLimit 30, a request for 60 rows that returns
		// 45 triggers a fetch; a first request for 30 that returns 10 does not.
		if ((cursor == null) || (cursor.getCount() < offset && mLimit != offset)) {

			// if we don't have enough messages to show in db, initiate a fetch
			// from archive server

			// if it is already fetching from archive server - return the data
			// from ZKDb
			if (isArchiveFetch) {
				// During the archive callback the chat is recorded as fetched, so later short
				// cursors are returned without another server trip.
				archiveFetchedCompletedChats.add(chatID);
				callback.onSuccess(cursor);
				return;
			}
			
			if (archiveFetchedCompletedChats.contains(chatID)) {
				callback.onSuccess(cursor);
				return;
			}

			IMChatDAO.getInstance().updateFetchingState(chatID,
					ZKChatFetchingState.Paginating);

			String messageId = IMMessageDAO.getInstance()
					.getFirstNonSystemArchiveIdUsingChatId(id);

			// Don't fetch if user is blocked
			boolean blocked = false;
			if (!isGroupChat && chatType != ZKChatType.HalfGroup) {
				ZKParticipant participant = getParticipants().get(0);
				blocked = ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(
						participant.getMobileNumber());
				if (blocked) {
					callback.onSuccess(cursor);
					return;
				}
			}
			// The short cursor is closed because the callback later gets a new one from the
			// archive path instead.
			if (cursor != null) {
				cursor.close();
			}

			IMLoadMoreNotifier.getInstance().registerChatListener(chatID, this,
					callback);

			JNIBridge.getBridge().getArchivedMessagesBefore(messageId,
					isGroupChat(), chatID,
					ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(isGroupChat));

		} else {

			// The next call asks for every row returned so far plus one more page: 30 rows with
			// mLimit 30 gives 60.
			long offsetUpdationValue = cursor.getCount() + mLimit;
			callback.onSuccess(cursor);
			ChatOffset.setOffset(id, offsetUpdationValue);
		}
	}

	@Override
	public ZKMessageImpl readMessageFromCursor(Cursor cursor) {
		IMMessageDAO messageDAO = IMMessageDAO.getInstance();
		return messageDAO.readMessageFromCursor(cursor,
				true);
	}

	@Override
	public void deleteMessages(List<ZKMessage> messageList) {
		IMMessageDAO messageDao = IMMessageDAO.getInstance();
		// Inactive chats exist only locally: rows are deleted directly and the chat's last message
		// is recomputed, with no server request or offset change.
		if (chatState == ZKChatState.Inactive) {
			for (ZKMessage message : messageList) {
				messageDao.deleteMessage((ZKMessageImpl) message);
			}
			IMChatDAO.getInstance().updateLastMessageInChat(id, true,
					true);
			return;
		}
		for (ZKMessage message : messageList) {
			deleteMessage((ZKMessageImpl) message);
		}
		ZKIMManagerImpl.getInstance().updateChatAfterDeleteMsg(id);
	}

	@Override
	public void deleteMessages(final List<ZKMessage> messages, ZKMessageDeletionType deletionType) {
		
		if(deletionType == ZKMessageDeletionType.ForMe) {
			deleteMessages(messages);
		} else {
			// Deleting for everyone runs on a new thread and replaces each message through
			// editOrDeleteMessage with the "__MSG_DELETED__" marker; it returns before any of that
			// is done.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(int index = 0 ; index < messages.size() ; index++) {
						ZKMessage zkMessage = messages.get(index);
						ZKIMManagerImpl.getInstance().editOrDeleteMessage((ZKMessageImpl)zkMessage, zkMessage.getMessageId(), "__MSG_DELETED__", true);
					}
				}
			}).start();
		}
	}
	
	private void deleteMessage(ZKMessageImpl messageImpl) {
		if (messageImpl == null) {
			return;
		}
		IMMessageDAO messageDAO = IMMessageDAO.getInstance();

		String archivedMessageId = messageImpl.getArchiveId();
		// A message still Sending or without an archive id was never stored on the server, so only
		// the local row is removed. Either way observers are told and the offset shrinks by one.
		if (messageImpl.getState().equals(ZKMessage.ZKMessageState.Sending)
				|| TextUtils.isEmpty(messageImpl.getArchiveId())) {
			// we need to delete the message completly
			messageDAO.deleteMessage(messageImpl);
			IMChangesNotifier.getInstance().notifyDeleteMessageObservers(
					messageImpl.getId(), id);
			ChatOffset.decrementOne(id);
		} else {
			// Stored messages are marked Deleting locally and a delete request with the archive id
			// goes to the server, using the group variant with the chat id for group chats.
			messageDAO.updateMessage(messageImpl.getMessageId(),
					ZKMessage.ZKMessageState.Deleting.ordinal());
			// fire a notification
			IMChangesNotifier.getInstance().notifyDeleteMessageObservers(
					messageImpl.getId(), id);
			ChatOffset.decrementOne(id);
			// we need to inform the server abt this send Delete Request
			if(!TextUtils.isEmpty(archivedMessageId)) 
			{
				if(isGroupChat){
					JNIBridge.getBridge().deleteGroupChatMessage(archivedMessageId, ZKChatImpl.this.getChatID());
				}else{
					JNIBridge.getBridge().deleteMessage(archivedMessageId);
				}
			
			}
		}
	}

	/**
	 * Deletes each message, then updates the chat once at the end rather than after every row.
	 */
	private void deleteMsgs(final List<ZKMessageImpl> messageList) {
		for (ZKMessageImpl messageImpl : messageList) {
			deleteMessage(messageImpl);
		}
		ZKIMManagerImpl.getInstance().updateChatAfterDeleteMsg(id);
	}

	private String getFileExtension(String path) {
		return "." + FileUtils.getFileExtension(path);
	}

	private Uri storeOriginalFileInZkEncDir(String messageID,
			ZKMessageBuilder builder) {

		// encrypting the file and storing it in the encoded directory
		File origFile = new File(builder.getAttachmentUri().getPath());
		File encFile = new File(
				ZKFileUtil.getEncFilePath(builder.getAttachmentType()));
		if (encFile.exists() == false) {
			encFile.mkdirs();
		}

		encFile = new File(encFile, messageID
				+ getFileExtension(builder.getAttachmentUri().getPath()));
		try {
			EncryptionUtil.encrypt(origFile, encFile, messageID);
			return Uri.fromFile(encFile);
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (InvalidAlgorithmParameterException e) {
		}
		encFile.delete();
		return null;
	}

	/**
	 * Copies the attachment unchanged into the temp folder for its type, named messageID plus the
	 * source extension, and returns the copy's URI.
	 */
	private Uri storeOriginalFileInZkDir(Uri attachmentUri, String messageID,
			ZKAttachmentType attachmentType) {

		// Storing file in the ZK temp directory
		File origFile = new File(attachmentUri.getPath());
		File zkTmpFile = new File(ZKFileUtil.getEncTempFilePath(attachmentType));
		if (zkTmpFile.exists() == false) {
			zkTmpFile.mkdirs();
		}

		zkTmpFile = new File(zkTmpFile,
				messageID + getFileExtension(attachmentUri.getPath()));
		ImageUtil.copyFile(origFile, zkTmpFile);
		return Uri.fromFile(zkTmpFile);

	}

	/**
	 * Same copy as storeOriginalFileInZkDir, taking the URI and type from the builder; the
	 * encrypted send path calls it to keep a plain temp copy.
	 */
	private Uri storeEncTempFileInZkDir(String messageID, ZKMessageBuilder builder) {

		File origFile = new File(builder.getAttachmentUri().getPath());
		File encFile = new File(ZKFileUtil.getEncTempFilePath(builder
				.getAttachmentType()));

		if (!encFile.exists()) {
			encFile.mkdirs();
		}

		encFile = new File(encFile, messageID + getFileExtension(builder.getAttachmentUri().getPath()));
		ImageUtil.copyFile(origFile, encFile);
		return Uri.fromFile(encFile);
	}

	private void waitAndDelete(final Uri path) {
		// Each call makes its own Timer; cancelling it inside run ends that Timer's thread after
		// the single task.
		final Timer fileDeleteTimer = new Timer();
		fileDeleteTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				fileDeleteTimer.cancel();
				if (path != null && path.getPath() != null)
					if (path.getPath().startsWith(
							ZKIMManagerImpl.getInstance().getCompressFolder())) {
						File fileToDelete = new File(path.getPath());
						if (fileToDelete.exists()) {
							fileToDelete.delete();
						}
					}
			}
		}, 1500);
	}

}
