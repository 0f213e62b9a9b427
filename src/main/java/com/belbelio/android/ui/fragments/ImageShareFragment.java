package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.MessageUtils;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Takes a photo with the camera and sends it to the chat as an image message. The camera's result
 * reaches the hosting ImageShareActivity, which hands it on through onImageCapture.
 */
public class ImageShareFragment extends BaseFragment implements ZKIMManager.OnZKImageCompressListener {

    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private static final String STATE_PHOTO_PATH = "photo_path";
    private static final int REQUEST_CAMERA = 1;

    private long mChatId;
    /**
     * Passed unchanged to setValidFor; -1 when no expiry is given.
     */
    private int mExpireTime = -1;
    private boolean mForNewMsg = false;
    private ArrayList<ZKParticipant> participants;
    private String mPhotoPath;

    public static Bundle getBundle(long chatId, boolean isVideo, int expireTime,
                                   boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        bundle.putInt(INTENT_EXPIRE_TIME, expireTime);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mChatId = args.getLong(INTENT_CHAT_ID);
            mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
            mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MSG, false);
            participants = (ArrayList<ZKParticipant>) args.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
        } else {
            openCamera();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_PATH, mPhotoPath);
    }

    /** The camera writes the photo to a file of the app's, shared through the FileProvider. */
    private void openCamera() {
        File dir = new File(mActivity.getCacheDir(), "camera");
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        mPhotoPath = photo.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The photo was taken: it is compressed, then sent. In the new-message flow the chat is made
     * first; a negative id sends nothing.
     */
    public void onImageCapture(Intent data, int requestCode) {
        if (mForNewMsg) {
            mChatId = ChatUtil.createChat(participants, mActivity, false);
            if (mChatId < 0) {
                mActivity.finish();
                return;
            }
        }
        ZalteriaSDK.getIMManager().compressImage(this, mPhotoPath, 0);
    }

    @Override
    public void onCompressCompleted(int id, String path) {
        MessageUtils msgUtils = new MessageUtils(mChatId);
        msgUtils.setAttachmentFile(path, ZKMessage.ZKAttachmentType.IMAGE);
        msgUtils.setAttachmentPreview(getThumbnail(path));
        msgUtils.setValidFor(mExpireTime);
        msgUtils.sendMessage();
        if (mForNewMsg) {
            mActivity.setResult(Activity.RESULT_OK);
            ChatUtil.openConversationPage(mActivity, mChatId);
        }
        mActivity.finish();
    }

    @Override
    public void onCompressFailed(int id, int compressFailedEvent, String errorMsg) {
        mActivity.finish();
    }

    /** A 64x64 low-quality JPEG preview of the photo. */
    private byte[] getThumbnail(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ThumbnailUtils.extractThumbnail(bitmap, 64, 64).compress(Bitmap.CompressFormat.JPEG, 30, bytes);
        return bytes.toByteArray();
    }
}
