/*
 * Records microphone audio into a WAV file. prepare opens an AudioRecord and the output file and
 * writes a placeholder header with size zero. start launches a background thread that copies PCM
 * blocks from the microphone into the file, and stop joins that thread and then rewrites the
 * header with the final payload size. The capture thread and the calling thread share mCapturing,
 * mState and mPayloadBytes, and progress and time-limit events are posted to the main looper. A
 * call made out of order sets ERROR instead of throwing.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records a voice-mail greeting as a WAV file (16-bit PCM, mono, 8 kHz). The life cycle is
 * INITIALIZING (new or reset) → setOutputFile → prepare (READY) → start (RECORDING) → stop
 * (STOPPED). Any failure leaves the recorder in ERROR; it is then released and replaced. The
 * listener hears the elapsed seconds once a second and onMaxTimeReached after MAX_RECORD_SECONDS,
 * while the state is still RECORDING, so that its stop logic runs.
 */
public class WavAudioRecorder {

    private static final String TAG = WavAudioRecorder.class.getSimpleName();

    /**
     * Must match the maximum the voice-mail screen gives its progress button.
     */
    private static final int MAX_RECORD_SECONDS = 60;
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;

    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    /**
     * Callbacks run on the main thread.
     */
    public interface OnWavRecordingListener {
        void onMaxTimeReached();

        void onProcess(int percentage);
    }

    /**
     * Bound to the main looper, so the posted progress and time-limit runnables run on the main
     * thread whichever thread posts them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the capture thread sets ERROR while the caller's thread reads and writes
     * the state.
     */
    private volatile State mState;
    private String mFilePath;
    private AudioRecord mAudioRecord;
    private RandomAccessFile mOutput;
    private Thread mRecordingThread;
    private volatile boolean mCapturing;
    /**
     * Grows on the capture thread; stop reads it after stopCapture has joined that thread to write
     * the data size into the header.
     */
    private long mPayloadBytes;
    private OnWavRecordingListener mListener;

    /**
     * Every call gives a new recorder, in INITIALIZING.
     */
    public static WavAudioRecorder getInstanse() {
        // No instance is shared; each caller owns its recorder and must release it.
        return new WavAudioRecorder();
    }

    private WavAudioRecorder() {
        mState = State.INITIALIZING;
    }

    public State getState() {
        return mState;
    }

    public void setRecordingListener(OnWavRecordingListener listener) {
        mListener = listener;
    }

    public void setOutputFile(String filePath) {
        // Ignored in any other state, so the previous path stays in place.
        if (mState == State.INITIALIZING) {
            mFilePath = filePath;
        }
    }

    /**
     * The file of the last recording; complete once the state is STOPPED.
     */
    public String getRecordedFile() {
        return mFilePath;
    }

    /**
     * Opens the microphone and the output file, leaving room for the WAV header.
     */
    @SuppressLint("MissingPermission")
    public void prepare() {
        // A missing path, or a second prepare without reset, ends in ERROR.
        if (mState != State.INITIALIZING || mFilePath == null) {
            mState = State.ERROR;
            return;
        }
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least SAMPLE_RATE bytes, which is 8000 / 16000 bytes per second =
            // half a second of audio.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLE_RATE));
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                ZVLog.e(TAG, "prepare: microphone not available");
                releaseAudioRecord();
                mState = State.ERROR;
                return;
            }
            File file = new File(mFilePath);
            // RandomAccessFile "rw" does not truncate, so without the delete a longer earlier
            // recording would leave its tail after the new data.
            if (file.exists()) {
                file.delete();
            }
            mOutput = new RandomAccessFile(file, "rw");
            // Reserves the first 44 bytes; writeHeader leaves the file pointer at 44, so audio is
            // written after the header.
            writeHeader(mOutput, 0);
            mPayloadBytes = 0;
            mState = State.READY;
        } catch (IOException | RuntimeException e) {
            ZVLog.e(TAG, "prepare failed: " + e.getMessage());
            closeOutput();
            releaseAudioRecord();
            mState = State.ERROR;
        }
    }

    public void start() {
        if (mState != State.READY) {
            mState = State.ERROR;
            return;
        }
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            ZVLog.e(TAG, "start failed: " + e.getMessage());
            mState = State.ERROR;
            return;
        }
        // Set before the thread starts so that the capture loop does not exit on its first check.
        mCapturing = true;
        mState = State.RECORDING;
        mRecordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "wav recorder");
        mRecordingThread.start();
    }

    /**
     * Reads the microphone into the file until stopped or until the time limit.
     */
    private void capture() {
        // 8000 × 16 / 8 / 10 = 1600 bytes, or a tenth of a second of audio per read.
        byte[] buffer = new byte[SAMPLE_RATE * BITS_PER_SAMPLE / 8 / 10];
        long bytesPerSecond = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        // 16000 bytes per second × 60 = 960000 bytes of payload at most.
        long maxBytes = bytesPerSecond * MAX_RECORD_SECONDS;
        int reportedSeconds = 0;
        while (mCapturing) {
            int read = mAudioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code.
            if (read < 0) {
                ZVLog.e(TAG, "read failed: " + read);
                mCapturing = false;
                mState = State.ERROR;
                return;
            }
            if (read == 0) {
                continue;
            }
            // Clamps the last block to the limit; with 959000 bytes written and 1600 read, only
            // 1000 are written.
            int toWrite = (int) Math.min(read, maxBytes - mPayloadBytes);
            try {
                mOutput.write(buffer, 0, toWrite);
            } catch (IOException e) {
                ZVLog.e(TAG, "write failed: " + e.getMessage());
                mCapturing = false;
                mState = State.ERROR;
                return;
            }
            mPayloadBytes += toWrite;
            // Whole seconds only, so a report is posted every ten full blocks (16000 bytes).
            final int seconds = (int) (mPayloadBytes / bytesPerSecond);
            if (seconds != reportedSeconds) {
                reportedSeconds = seconds;
                postProcess(seconds);
            }
            if (mPayloadBytes >= maxBytes) {
                // The loop ends but the state stays RECORDING and the microphone keeps running
                // until the listener calls stop.
                mCapturing = false;
                postMaxTimeReached();
            }
        }
    }

    private void postProcess(final int seconds) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProcess(seconds);
                }
            }
        });
    }

    private void postMaxTimeReached() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when stop or reset has already run before this runnable reaches the main
                // thread.
                if (mListener != null && mState == State.RECORDING) {
                    mListener.onMaxTimeReached();
                }
            }
        });
    }

    /**
     * Ends the recording and completes the WAV header, so the file is playable.
     */
    public void stop() {
        if (mState != State.RECORDING) {
            mState = State.ERROR;
            return;
        }
        // The thread must stop writing before the header is rewritten and the file closed, or both
        // would use mOutput at once.
        stopCapture();
        try {
            // Five seconds of audio gives a data size of 80000 and a RIFF size of 80036.
            writeHeader(mOutput, mPayloadBytes);
            mState = State.STOPPED;
        } catch (IOException e) {
            ZVLog.e(TAG, "stop failed: " + e.getMessage());
            mState = State.ERROR;
        }
        closeOutput();
        releaseAudioRecord();
    }

    /**
     * Drops any recording in progress (its file is deleted) and returns to INITIALIZING with no
     * output file.
     */
    public void reset() {
        // READY has an open file but no thread; stopCapture copes with the missing thread and the
        // recorder not yet recording.
        if (mState == State.RECORDING || mState == State.READY) {
            stopCapture();
            closeOutput();
            if (mFilePath != null) {
                new File(mFilePath).delete();
            }
        }
        releaseAudioRecord();
        mFilePath = null;
        mPayloadBytes = 0;
        mState = State.INITIALIZING;
    }

    /**
     * Frees the microphone; an unfinished recording is finished first.
     */
    public void release() {
        if (mState == State.RECORDING) {
            // Finishes the file instead of deleting it, as reset would.
            stop();
        } else {
            closeOutput();
            releaseAudioRecord();
        }
    }

    private void stopCapture() {
        mCapturing = false;
        if (mRecordingThread != null) {
            try {
                // Waits at most one second; each read covers only a tenth of a second.
                mRecordingThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordingThread = null;
        }
        // After prepare alone the AudioRecord never started, so stop is skipped.
        if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
        }
    }

    private void releaseAudioRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private void closeOutput() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                ZVLog.e(TAG, "close failed: " + e.getMessage());
            }
            mOutput = null;
        }
    }

    /**
     * Writes the 44-byte RIFF/WAVE header at the start of the file for the given PCM data size.
     */
    private static void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself: dataSize + 36.
        putIntLE(header, 4, (int) (dataSize + WAV_HEADER_SIZE - 8));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // Format chunk length 16 and format tag 1 denote plain PCM in the WAV format.
        putIntLE(header, 16, 16);
        putShortLE(header, 20, 1);
        putShortLE(header, 22, CHANNELS);
        putIntLE(header, 24, SAMPLE_RATE);
        putIntLE(header, 28, (int) byteRate);
        // Block align: 1 channel × 2 bytes = 2 bytes per sample frame.
        putShortLE(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShortLE(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putIntLE(header, 40, (int) dataSize);
        // The pointer is saved so writing resumes where it stopped; at prepare it is 0, and max
        // moves it to 44.
        long position = out.getFilePointer();
        out.seek(0);
        out.write(header);
        out.seek(Math.max(position, WAV_HEADER_SIZE));
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // The tags are plain ASCII, so each char fits in one byte.
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * RIFF fields are little-endian, so the low byte goes first: 16000 (0x3E80) becomes 80 3E 00
     * 00.
     */
    private static void putIntLE(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShortLE(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
