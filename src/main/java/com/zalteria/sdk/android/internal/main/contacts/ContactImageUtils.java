package com.zalteria.sdk.android.internal.main.contacts;

import android.graphics.Bitmap;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;

import java.util.ArrayList;

/**
 * Contact Image Utils class gives utility for downloading contact images
 * 
 * 
 */

public final class ContactImageUtils {
	private static volatile ContactImageUtils mInstance = null;
	private static final boolean DEG = false;
	private static final String TAG = "ContactImageUtils";

	private ContactImageUtils() {

	}

	public static ContactImageUtils getInstance() {
		if (mInstance == null)
			mInstance = new ContactImageUtils();

		return mInstance;
	}

	/**
	 * Checks if this image is on queue for download
	 * 
	 * @param imageUrl
	 * 
	 * @param timestamp
	 * 
	 * @return true if transferring, else false
	 */
	private boolean isImageOnQueue(String imageUrl, long timestamp) {
		// Only the URL key decides. The timestamp is not checked.
		return ZKAmazonS3Manager.getInstance().isOnProgress(imageUrl);
	}

	/**
	 * downloadContactImageForContactId actually requested to sdk for download
	 * contact image
	 * 
	 * @param contactId
	 */
	public void downloadContactImageForContactId(long contactId) {

		FreephooConnection aRec = ZalteriaConnectionDAO.getInstance().getFreeZalteriaConnection(contactId);

		if (aRec == null) { // No record so return
			return;
		}

		// The queue key is number plus path. For example, number "123" and image "a.jpg" give
		// "123Profile/Avatar/Original/a.jpg".
		String aImageUrl = "Profile/Avatar/Original/" + aRec.profileImage;
		long timestamp = System.currentTimeMillis();

		if (isImageOnQueue(aRec.number + aImageUrl, timestamp)) { // Already
																	// image
																	// being
																	// download
			return;
		}

		// Goes through the overload that fixes isThumbnail to false.
		downloadContactImageForNumber(aRec.number, aImageUrl, timestamp);
	}

	/**
	 * downloadContactImageForNumber called by sdk to download profile image
	 * 
	 * @param phoneNumber
	 * @param imageUrl
	 * @param timestamp
	 */
	public void downloadContactImageForNumber(String phoneNumber, String imageUrl, long timestamp) {

		downloadContactImageForNumber(phoneNumber, imageUrl, false, timestamp);
	}

	/**
	 * isThumbnail specifies whether requested download is thumnail or not.
	 * 
	 * @param isThumbnail
	 */
	public void downloadContactThumbnailForContactId(final ZKCallbacks.ZKCallBack<Bitmap> cb, final long contactId, boolean isThumbnail) {

		FreephooConnection aRec = ZalteriaConnectionDAO.getInstance().getFreeZalteriaConnection(contactId);

		if (aRec == null) { // No record so return
			// cb may be null. A contact without a connection record reports a null bitmap.
			if (cb != null)
				cb.onResult(null);

			return;
		}

		String aImageUrl = null;

		if (isThumbnail)
			aImageUrl = BaseMediaHandler.getThumbnailAvatarPath() + aRec.profileImage;
		else
			aImageUrl = BaseMediaHandler.getOriginalAvatarPath() + aRec.profileImage;

		long timestamp = System.currentTimeMillis();

		// The listener is registered before the download starts, so a completion cannot arrive
		// before registration.
		OnAttachmentLoadListener listener = new OnAttachmentLoadListener(contactId, (aRec.number + aImageUrl), cb, isThumbnail);
		ProfileSyncListener.getInstance().registerProfileImageTransferListListener(listener);

		// When the same key is already transferring, cb is not called here. The listener
		// registered above reports the result of the running transfer.
		if (isImageOnQueue(aRec.number + aImageUrl, timestamp)) { // Already
			// image
			// being
			// download
			return;
		}

		downloadContactImageForNumber(aRec.number, aImageUrl, isThumbnail, timestamp);
	}

	/**
	 * retryAllFailedOperation is used to retry all failed attachment operation
	 * 
	 */
	public void retryAllFailedOperation() {
		ArrayList<ContactImageQueueDAO.ContactImageQueue> queue;

		queue = ContactImageQueueDAO.getInstance().getAllFailedItems(ContactImageQueueDAO.TYPE_DOWNLOAD);

		if (queue != null) {
			for (ContactImageQueueDAO.ContactImageQueue op : queue) {
				// Failed items are retried through the full-size path with their stored timestamp.
				downloadContactImageForNumber(op.phoneNumber, op.imageUrl, op.timestamp);
			}
		}
	}

	/**
	 * isThumnail specifies whether download part is thumnail or not. Actually
	 * the main workhorse of download contact image.
	 * 
	 * @param phoneNumber
	 * @param imageUrl
	 * @param isThumbnail
	 * @param timeStamp
	 */
	public void downloadContactImageForNumber(String phoneNumber, String imageUrl, boolean isThumbnail, long timeStamp) {

		// For full-size requests already in progress, the queue entry and the transfer for this
		// number are dropped before restarting. Thumbnail requests skip this and just request
		// again.
		if (isImageOnQueue(phoneNumber + imageUrl, timeStamp) && !isThumbnail) {
			ContactImageQueueDAO.getInstance().deleteFromImageQueue(phoneNumber, ContactImageQueueDAO.TYPE_DOWNLOAD);
			ZKAmazonS3Manager.getInstance().cancelTransfer(phoneNumber);
		}
		ProfileImageHandler.getInstance().downloadContactImageForNumber(phoneNumber, imageUrl, isThumbnail, timeStamp);
	}

	/**
	 * OnAttachmentLoadListener listener for profile image upload and download
	 * 
	 */
	class OnAttachmentLoadListener implements ZKFileTransferListener {
		private String mKey;
		private ZKCallbacks.ZKCallBack<Bitmap> callback;
		private long mContactId;
		private boolean mIsThumbnail;

		public OnAttachmentLoadListener(long contactId, String key, ZKCallbacks.ZKCallBack<Bitmap> callback, boolean isThumbnail) {
			this.mKey = key;
			this.callback = callback;
			mContactId = contactId;
			mIsThumbnail = isThumbnail;
		}

		@Override
		public void onFileTransferProgress(ZKFileTransferOperation operation) {
		}

		@Override
		public void onFileTransferComplete(ZKFileTransferOperation operation) {
			// Completion matches when uniqueId plus url equals the key built at registration.
			if (mKey.equals(operation.getUniqueId() + operation.getUrl())) {

				if (callback != null) {
					// The result is read back in the size that was downloaded.
					callback.onResult(ContactImageCache.getInstance().getContactImageAsBitmap(mContactId, mIsThumbnail));
				}
			}
		}

		@Override
		public void onFileTransferFail(ZKFileTransferOperation operation, ZKFileTransferException exception) {
			// Failure matches when uniqueId plus url equals the key built at registration.
			if (mKey.equals(operation.getUniqueId() + operation.getUrl())) {

				if (callback != null) {
					callback.onResult(null);
				}
			}
		}

		@Override
		public void onFileTransferStarted(ZKFileTransferOperation operation) {
		}
	}
}
