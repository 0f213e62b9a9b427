/*
 * Sends a batch of picked media into one chat, either as videos sent straight away or as images
 * that first go through the SDK's asynchronous compression. sendAttachments can first create the
 * chat. It then either sends every video and notifies the listener at once, or registers each
 * image in mOnGoingFile under its list index and passes that index as the compression token. Each
 * compress callback looks its bucket up by token, builds a small JPEG preview, sends the message
 * and increments a done counter. When the counter reaches the number of images, the listener is
 * told on the UI thread after a two-second delay.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.belbelio.android.model.ImageBucket;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SendAttachmentUtil implements ZKIMManager.OnZKImageCompressListener {

    //private
    private long mChatId;
    private int mExpireTime = -1;
    private boolean mIsVideo = false;
    private boolean mForNewMsg = false;
    private Activity mActivity;
    private ArrayList<ZKParticipant> mParticipants;

    /**
     * Images awaiting compression, keyed by their index in the list given to sendAttachments. The
     * key doubles as the compression token, so the callbacks can find the caption and original
     * path.
     */
    private SparseArray<ImageBucket> mOnGoingFile = new SparseArray<ImageBucket>();

    private OnAttachmentSendListener mAttachmentSendListener;
    /**
     * Incremented for images that were sent and for images that were skipped; compared with
     * mOnGoingFile.size() to decide when the batch is finished.
     */
    private int mAttachmentDoneCount = 0; //track of how many success or failure happened


    public interface OnAttachmentSendListener {
        void onSendSuccess(long chatId);
    }

    /**
     * validFor is passed unchanged to each message's setValidFor. When forNewMsg is true, chatId
     * is replaced inside sendAttachments by a newly created chat with the given participants.
     */
    public SendAttachmentUtil(Activity activity, long chatId, boolean asVideo, int validFor, boolean forNewMsg, ArrayList<ZKParticipant> participants, OnAttachmentSendListener onAttachmentSendListener) {
        mChatId = chatId;
        mIsVideo = asVideo;
        mExpireTime = validFor;
        mForNewMsg = forNewMsg;
        mParticipants = participants;
        mActivity = activity;
        mAttachmentSendListener = onAttachmentSendListener;
    }

    @Override
    public void onCompressCompleted(int inToken, String thumbnailFilePath) {
        // Sends the compressed file at thumbnailFilePath with the caption stored for this token.
        onCompressionFinished(inToken, thumbnailFilePath, mOnGoingFile.get(inToken).caption);
    }

    @Override
    public void onCompressFailed(int inToken, int errorCode, String imageFilePath) {
        // On failure the bucket's original path is sent in place of a compressed file, so a failed
        // compression still yields a message.
        onCompressionFinished(inToken, mOnGoingFile.get(inToken).data, mOnGoingFile.get(inToken).caption);
    }

    /**
     * Send attachments with description
     *
     * @param list
     */
    public void sendAttachments(List<ImageBucket> list) {
        if (mForNewMsg) {
            mChatId = ChatUtil.createChat(mParticipants, mActivity, false);
            // A negative id ends the call before anything is queued, so the listener is not
            // notified.
            if (mChatId < 0) { // User had not success so leave
                return;
            }
        }
        // A null or empty list does nothing, and the listener is not called either.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ImageBucket bucket = list.get(i);

                if (mIsVideo) {
                    sendVideo(bucket);
                } else {
                    // Every item of an image batch lands here, so the keys run 0..n-1 with no
                    // gaps; the loop below relies on that when it reads get(i) beside keyAt(i).
                    mOnGoingFile.put(i, bucket);
                }
            }

            if (mIsVideo) {
                // Videos were sent synchronously above, so success is reported immediately with no
                // delay.
                mAttachmentSendListener.onSendSuccess(mChatId);
            } else {
                for (int i = 0; i < mOnGoingFile.size(); i++) {
                    // Compression starts only after every bucket is registered. This keeps size()
                    // final before any callback reaches checkAndClose, so an early callback cannot
                    // match a partial count.
                    ZalteriaSDK.getIMManager().compressImage(SendAttachmentUtil.this, mOnGoingFile.get(i).data, mOnGoingFile.keyAt(i));
                }
            }
        }
    }

    /**
     * Builds and sends one video message from the bucket's path, caption and expiry. A missing
     * thumbnail only drops the preview.
     */
    private void sendVideo(ImageBucket bucket) {
        MessageUtils messageUtils = new MessageUtils(mChatId);
        messageUtils.setBody(bucket.caption);
        messageUtils.setAttachmentFile(bucket.data, ZKMessage.ZKAttachmentType.VIDEO);
        // The mini thumbnail is used only as an inline JPEG preview at quality 20.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(bucket.data, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 20, bos);
            byte[] buffer = bos.toByteArray();
            messageUtils.setAttachmentPreview(buffer);
        }
        messageUtils.setValidFor(mExpireTime);
        messageUtils.sendMessage();
    }

    private void onCompressionFinished(int inToken, String thumbnailFilePath, String caption) {
        // file is the bucket's original path, used for the EXIF lookup, while thumbnailFilePath is
        // the file that gets attached.
        sendAttachmentMessage(inToken, thumbnailFilePath, mOnGoingFile.get(inToken).data, caption);
    }

    /**
     * Re-encodes the bytes as JPEG at quality 5, keeping the pixel size. Any failure returns null,
     * including bytes that do not decode and leave original null.
     */
    private byte[] resizeImage(byte[] input) {
        if (input == null) {
            return null;
        }
        Bitmap original = null;
        try {
            original = BitmapFactory.decodeByteArray(input, 0, input.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            original.compress(Bitmap.CompressFormat.JPEG, 5, out);
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    private void sendAttachmentMessage(int position, String thumbnail, String file, String caption) {
        // If either path is missing, no message is sent, but the image still counts toward
        // completion.
        if ((thumbnail != null) && (file != null)) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] buffer = null;
            // An EXIF thumbnail embedded in the original file is preferred; otherwise a small
            // preview is rendered from the attached file.
            if (exif != null && exif.hasThumbnail()) {
                buffer = exif.getThumbnail();
            } else {
                buffer = getThumbnailBytes(thumbnail);
            }

            // With no preview bytes the message is skipped, but the item is still counted below.
            if (buffer != null) {
                buffer = checkForSize(buffer);

                MessageUtils messageUtils = new MessageUtils(mChatId);
                messageUtils.setAttachmentFile(thumbnail, ZKMessage.ZKAttachmentType.IMAGE);
                messageUtils.setAttachmentPreview(buffer);
                messageUtils.setValidFor(mExpireTime);
                messageUtils.setBody(caption);
                messageUtils.sendMessage();
            }
            checkAndClose();
        } else {
            checkAndClose();
        }
    }

    private byte[] checkForSize(byte[] data) {
        if (data == null) {
            return null;
        } else if (data.length > 1024. * 1024.) {
            return resizeImage(data);
        } else
            return data;
    }

    private void checkAndClose() {
        mAttachmentDoneCount++;
        // Equality is reached only after every registered image has called back once.
        if (mOnGoingFile.size() == mAttachmentDoneCount) {
            waitAndClose();
        }
    }

    private void waitAndClose() {
        // schedule task
        final Timer timer = new Timer();
        // Fires once after 2000 ms. Cancelling the timer inside the task ends its background
        // thread, and the listener is posted to the UI thread because the TimerTask runs off it.
        timer.schedule(new TimerTask() {

            public void run() {
                timer.cancel();
                mActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        mAttachmentSendListener.onSendSuccess(mChatId);
                    }
                });
            }
        }, 2000L);
    }

    @SuppressLint("UseValueOf")
    private byte[] getThumbnailBytes(String path) {
        byte[] bytes = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            Bitmap origin = BitmapFactory.decodeStream(in);
            Float width = new Float(origin.getWidth());
            Float height = new Float(origin.getHeight());
            // The width-to-height ratio times 64 becomes both sides of a square preview. For
            // example, 4000x3000 gives 85 (85x85) and 3000x4000 gives 48. A failed decode or a
            // size that truncates to 0, such as 1x100, throws and leaves bytes null.
            int size = (int) (width / height * 64f);
            Bitmap bitmap = Bitmap.createScaledBitmap(origin, size, size, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5, stream);
            bytes = stream.toByteArray();

        } catch (Exception e) {

        } finally {
            // Runs on failure too, so the file stream is always closed.
            FileUtils.closeQuietly(in);
        }
        return bytes;
    }


}
