package com.belbelio.android.util;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.IOException;

/**
 * Records an audio message (AAC in an MP4 file, the SDK's audio attachment format) into the SDK's
 * temporary folder. While recording, the listener hears the elapsed seconds once a second, and
 * hears onMaxTimeReached when the limit is hit; it is expected to stop the recording then.
 */
public class ZalteriaAudioRecordManager {

    private static final String TAG = ZalteriaAudioRecordManager.class.getSimpleName();
    private static final long TICK_MS = 1000;

    /**
     * Callbacks run on the main thread.
     */
    public interface OnRecordingListener {
        void onMaxTimeReached();

        void onProcess(int progress);
    }

    private final OnRecordingListener mListener;
    private final Activity mActivity;
    private final Handler mHandler;

    private MediaRecorder mRecorder;
    private String mRecordedFile;
    private boolean mIsRecording;
    private boolean mIsRecorded;
    private int mMaxSeconds;
    private int mElapsedSeconds;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mIsRecording) {
                return;
            }
            mElapsedSeconds++;
            mListener.onProcess(mElapsedSeconds);
            if (mElapsedSeconds >= mMaxSeconds) {
                // Still recording here, so a listener that toggles takes its stop branch.
                mListener.onMaxTimeReached();
            } else {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public ZalteriaAudioRecordManager(OnRecordingListener listener, Activity activity) {
        mListener = listener;
        mActivity = activity;
        mHandler = new Handler(activity.getMainLooper());
    }

    /**
     * Back to the state before any recording: a running recording is dropped and the previous
     * file is forgotten.
     */
    public void init() {
        if (mIsRecording) {
            stopRecording();
        }
        mRecordedFile = null;
        mIsRecorded = false;
        mElapsedSeconds = 0;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * True once a recording has been stopped and its file is there to send.
     */
    public boolean isRecorded() {
        return mIsRecorded && mRecordedFile != null && new File(mRecordedFile).exists();
    }

    public String getRecordedFile() {
        return mRecordedFile;
    }

    /**
     * Starts a new recording of at most maxSeconds. If the recorder cannot start, nothing is
     * recording afterwards.
     */
    @SuppressWarnings("deprecation")
    public void startRecording(int maxSeconds) {
        if (mIsRecording) {
            return;
        }
        String dirPath = ZalteriaSDK.getTemporaryStorageFolder();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mRecordedFile = dirPath + File.separator + System.currentTimeMillis() + ".mp4";
        mIsRecorded = false;
        mMaxSeconds = maxSeconds;
        mElapsedSeconds = 0;

        mRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(mActivity) : new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mRecordedFile);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            ZVLog.e(TAG, "startRecording failed: " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
            mRecordedFile = null;
            return;
        }
        mIsRecording = true;
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /**
     * Stops and keeps the file. A recording too short to hold any audio makes stop() fail; its
     * file is deleted and nothing counts as recorded.
     */
    public void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        mHandler.removeCallbacks(mTick);
        try {
            mRecorder.stop();
            mIsRecorded = true;
        } catch (RuntimeException e) {
            ZVLog.e(TAG, "stopRecording failed: " + e.getMessage());
            if (mRecordedFile != null) {
                new File(mRecordedFile).delete();
            }
            mRecordedFile = null;
            mIsRecorded = false;
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
