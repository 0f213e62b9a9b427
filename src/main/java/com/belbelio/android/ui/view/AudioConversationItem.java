/*
 * Plays chat audio attachments one at a time through a single shared MediaPlayer and keeps each
 * row's play button, seek bar and time label in step. updateAudioView binds a row and installs a
 * click listener, which pauses, resumes or starts a clip and stops any other clip that is playing.
 * While a clip plays, mUpdateTimeTask reposts itself every 100 ms on mHandler and fetches the
 * active row through OnAudioViewListener by mCurrentPlayingPosition. mCurrentPlayPath,
 * mCurrentPlayingPosition and mIsPaused identify the active clip across all of these paths.
 * closeMediaPlayer resets the row and clears the path.
 */
package com.belbelio.android.ui.view;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioConversationItem {
    private Activity mActivity;
    /**
     * Supplies row views by adapter position and deletes messages; it is called from the click,
     * timer and completion paths.
     */
    private OnAudioViewListener mAudioViewUpdateListener;
    /**
     * When true, the timer label shows remaining time instead of elapsed time; it is set from
     * isSelfDestroy each time a clip starts.
     */
    private boolean mIsCurrentDelfDestroyAudio = false;

    /**
     * One player shared by every row; it is null whenever no clip is loaded, and the timer task
     * and click listener test for that first.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Path of the loaded clip. It is compared case-insensitively with each row's attachment to
     * find the active row, and closeMediaPlayer clears it.
     */
    private String mCurrentPlayPath;

    /**
     * Created without a Looper argument, so it posts to the looper of the constructing thread, and
     * the timer task runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Adapter position of the row the timer updates; it is -1 until the first start, and
     * closeMediaPlayer leaves it unchanged.
     */
    private int mCurrentPlayingPosition = -1;
    /**
     * True only between a pause of the loaded clip and the next resume or fresh start.
     */
    private boolean mIsPaused = false;
    private boolean mIsVoiceMail = false;

    public AudioConversationItem(Activity activity, OnAudioViewListener listener) {
        mActivity = activity;
        mAudioViewUpdateListener = listener;
    }

    /**
     * When showSeekBarAndTimer is false, the row shows 00:00 with a hidden thumb and gets no new
     * click listener; an empty attachment path leaves the row's views and listener unchanged.
     */
    public void updateAudioView(ZKMessage zkm, ImageButton playButton, ZalteriaSeekBar audioSeekBar, ZalteriaTextView timeTextView, boolean showSeekBarAndTimer, int position, boolean isVoiceMail) {
        if (showSeekBarAndTimer) {
            String audioFilePath = zkm.getAttachment();
            if (!TextUtils.isEmpty(audioFilePath)) {
                // equalsIgnoreCase returns false for a null argument, so after closeMediaPlayer
                // every row takes the idle branch.
                if (audioFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
                    playButton.setBackgroundResource(mIsPaused ? R.drawable.grey_play : R.drawable.grey_pause);
                    if (mMediaPlayer != null) {
                        int currentPlayingPosition = mMediaPlayer.getCurrentPosition();
                        // Example: position 15000 ms of 60000 ms gives progress 25. A recycled row
                        // for the active clip is redrawn with the live state.
                        audioSeekBar.setProgress(getProgressPercentage(currentPlayingPosition, mMediaPlayer.getDuration()));
                        audioSeekBar.getThumb().mutate().setAlpha(255);
                        audioSeekBar.setEnabled(true);

                        // Milliseconds become whole seconds by integer division, so 15999 ms shows
                        // as 00:15.
                        timeTextView.setText(DateUtils.formatElapsedTime(currentPlayingPosition / 1000));
                        // Reattaches the seek listener so a rebound view of the active row can
                        // still scrub.
                        setCurrentPlayingDetail(audioSeekBar, timeTextView);
                    }
                } else {
                    // Idle rows show the clip's full length from its file metadata, or 00:00 when
                    // that cannot be read.
                    timeTextView.setText(DateUtils.formatElapsedTime(getTotalDurationInSec(audioFilePath)));
                    playButton.setBackgroundResource(R.drawable.grey_play);
                    audioSeekBar.setProgress(0);
                    audioSeekBar.setEnabled(false);
                    audioSeekBar.getThumb().mutate().setAlpha(0);
                    audioSeekBar.invalidate();
                }
                // A fresh listener on each bind captures this row's views and adapter position.
                playButton.setOnClickListener(new AudioPlayButtonclickListener(audioFilePath, playButton, audioSeekBar, timeTextView, zkm, position, isVoiceMail));
            }
        } else {
            timeTextView.setText(DateUtils.formatElapsedTime(0));
            audioSeekBar.setProgress(0);
            audioSeekBar.getThumb().mutate().setAlpha(0);
            audioSeekBar.invalidate();
        }
    }

    private void setCurrentPlayingDetail(ZalteriaSeekBar audioSeekBar, ZalteriaTextView timeTextView) {
        // Changing progress listener
        audioSeekBar.setEnabled(true);
        // Touch start stops the timer task so it cannot move the thumb during a drag; release
        // seeks and then restarts the task.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removed again so the post that follows leaves a single queued update, even if
                // another path posted the task during the drag.
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mMediaPlayer != null) {
                    int totalDuration = mMediaPlayer.getDuration();
                    // The percent is mapped back to milliseconds, rounded down to a whole second.
                    int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

                    // forward or backward to certain seconds
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(currentPosition);
                    }
                }
                // update timer progress again
                updateProgressBar();
            }

            // Progress is acted on only at release, so dragging does not seek on every step.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }


    /**
     * Returns 0 for an empty path, a missing or non-digit value, a value too large for parseInt,
     * or any retriever failure; the retriever is released on every path.
     */
    private long getTotalDurationInMs(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(filePath);
            String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // isDigitsOnly rejects values such as -5 or 12.5, which then fall through to 0.
            if (!TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr)) {
                return Integer.parseInt(durationStr);
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                metaRetriever.release();
            } catch (Exception e) {
            }
        }

        return 0;
    }

    private long getTotalDurationInSec(String filePath) {

        // Non-positive durations map to 0; other durations are truncated, so 1999 ms gives 1 s.
        long totalDuration = getTotalDurationInMs(filePath);
        if (totalDuration <= 0) {
            return 0;
        } else {
            return (int) (totalDuration / 1000);
        }
    }

    /**
     * After this, a queued timer task finds mMediaPlayer null and does not repost.
     */
    public void onDestroy() {
        closeMediaPlayer();
    }

    /**
     * Background Runnable thread
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Runs on mHandler's thread and reposts itself 100 ms later while a player exists; once
        // mMediaPlayer is null the chain ends. The row is fetched again on every tick because the
        // listener may return a different holder, or null, as rows are rebound.
        public void run() {
            if (mMediaPlayer != null) {
                int totalDuration = mMediaPlayer.getDuration();
                int currentDuration = mMediaPlayer.getCurrentPosition();

                // Updating progress bar
                int progress = getProgressPercentage(currentDuration, totalDuration);
                NewConversationAdapter.ViewHolder holder = mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
                if (holder != null) {
                    ZalteriaSeekBar seekBar = holder.seekBar;
                    if (seekBar != null) {
                        try {
                            // At 100 percent the thumb is hidden to mark the end of the clip.
                            if (progress > 99) {
                                seekBar.getThumb().mutate().setAlpha(0);
                            }
                            seekBar.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    TextView audioTimeTextView = holder.audioTime;

                    if (audioTimeTextView != null) {
                        try {
                            // Remaining time: a total of 60000 ms at position 15400 ms gives 60 -
                            // 15 = 45, shown as 00:45.
                            if (mIsCurrentDelfDestroyAudio) {
                                audioTimeTextView.setText(DateUtils.formatElapsedTime((totalDuration / 1000) - (currentDuration / 1000)));
                            } else {
                                audioTimeTextView.setText(DateUtils.formatElapsedTime((currentDuration / 1000)));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);

            }
        }
    };

    /**
     * Function to get Progress percentage
     *
     * @param currentDuration current position in milliseconds
     * @param totalDuration   total duration in milliseconds
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // The percentage truncates toward zero, so 15000 of 60000 gives 25. With a zero total, a
        // zero position yields NaN, which intValue turns into 0; any other position yields
        // infinity, which becomes Integer.MAX_VALUE.
        Double percentage = (double) 0;

        // calculating percentage
        percentage = (((double) currentDuration) / totalDuration) * 100;
        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @param progress      progress in percent
     * @param totalDuration returns current duration in milliseconds
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // The duration is cut to whole seconds first, so the result is always a multiple of 1000.
        totalDuration = totalDuration / 1000;
        // Example: progress 50 with 61500 ms gives 61 s, then 30.5, truncated to 30, returned as
        // 30000 ms.
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // Queues one run of the timer task; from then on the task keeps itself going.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Close MediaPlayer
     */
    public void closeMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Resets the last active row even when no player was open, using mCurrentPlayingPosition,
        // which still names that clip.
        NewConversationAdapter.ViewHolder holder = mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
        if (holder != null) {
            ZalteriaSeekBar seekBar = holder.seekBar;
            if (seekBar != null) {
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                seekBar.getThumb().mutate().setAlpha(0);
            }
            TextView audioTimeTextView = holder.audioTime;

            if (audioTimeTextView != null) {
                // Runs before mCurrentPlayPath is cleared, so the label shows that clip's full
                // length.
                audioTimeTextView.setText(DateUtils.formatElapsedTime(getTotalDurationInSec(mCurrentPlayPath)));
            }
        }
        mCurrentPlayPath = null;
    }

    private boolean isSelfDestroy(ZKMessage message) {
        // Only a positive getValidFor() on a message from another sender counts, so the user's own
        // messages are not deleted after playback.
        return message.getValidFor() > 0 && ZKMessage.ZKMessageSenderType.Others == message.getSenderType();
    }


    /**
     * Click listener for the audio play button
     */
    private class AudioPlayButtonclickListener implements View.OnClickListener {

        /**
         * These are snapshots taken at bind time; the completion handler uses mPlayButton and
         * mPosition even if the row has since been rebound.
         */
        private String mFilePath;
        private ImageButton mPlayButton;
        private ZalteriaSeekBar mSeekBar;
        private ZalteriaTextView mTimeTextView;
        private ZKMessage mZkMessage;
        private int mPosition;
        private boolean mIsVoiceMail;

        public AudioPlayButtonclickListener(String filePath, ImageButton playButton,
                                            ZalteriaSeekBar seekBar, ZalteriaTextView timeTextView, ZKMessage zkm, int position, boolean isVoiceMail) {
            mFilePath = filePath;
            mPlayButton = playButton;
            mSeekBar = seekBar;
            mTimeTextView = timeTextView;
            mZkMessage = zkm;
            mPosition = position;
            mIsVoiceMail = isVoiceMail;
        }

        @Override
        public void onClick(View view) {

            if (mFilePath == null) return;

            // With a player present there are three cases: the same clip playing is paused,
            // another clip playing is stopped before the fresh start below, and the same clip
            // paused is resumed.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    if (mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
                        // It's the same audio that is playing pause it
                        mMediaPlayer.pause();
                        mPlayButton.setBackgroundResource(R.drawable.grey_play);
                        mIsPaused = true;
                        // Pausing ends the timer chain so the bar holds still.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        return;
                    } else {
                        // Another audio is playing we need to stop it
                        stopaudioPlayer();
                        // mCurrentPlayingPosition still names the old row here, because
                        // closeMediaPlayer does not change it.
                        NewConversationAdapter.ViewHolder holder = mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
                        if (holder != null) {
                            ImageView previousPlayButton = holder.playButton;
                            if (previousPlayButton != null) {
                                previousPlayButton.setBackgroundResource(R.drawable.grey_play);
                            }
                        }
                    }
                } else {
                    // A loaded player that is neither playing nor paused on this clip falls
                    // through to a fresh start.
                    if (mIsPaused && mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
                        // Audio was paused, resume it
                        mMediaPlayer.start();
                        mIsPaused = false;
                        mPlayButton.setBackgroundResource(R.drawable.grey_pause);

                        updateProgressBar();
                        return;
                    }
                }
            }

            // Read before the old player is replaced, so a zero here returns with any paused clip
            // still loaded.
            long totalDuration = getTotalDurationInMs(mFilePath);
            // If duration is 0 we cannot play
            if (totalDuration == 0) {
                return;
            }
            // Start playback from the beginning
            mIsPaused = false;
            mPlayButton.setBackgroundResource(R.drawable.grey_pause);
            if (mMediaPlayer != null) {
                // Resets the previous row and clears the path before the new clip is recorded.
                closeMediaPlayer();
            }
            mMediaPlayer = new MediaPlayer();
            mCurrentPlayPath = mFilePath;
            mCurrentPlayingPosition = mPosition;
            try {
                // Voicemail uses the voice-call stream and other clips use the music stream; the
                // stream type must be set before setDataSource and prepare.
                if (mIsVoiceMail) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                } else {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mMediaPlayer.setDataSource(mFilePath);
                // prepare is synchronous and blocks the calling thread until the file is ready.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                ZVLog.d("MMM", "mIsVoiceMail : " + mIsVoiceMail);
                // On completion, the row shows 100 with a hidden thumb, the player is released,
                // and a self-destroying message is deleted about 500 ms later.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mPlayButton.setBackgroundResource(R.drawable.grey_play);
                        NewConversationAdapter.ViewHolder holder = mAudioViewUpdateListener.getViewAtPosition(mPosition);
                        if (holder != null) {
                            ZalteriaSeekBar seekBar = holder.seekBar;
                            if (seekBar != null) {
                                seekBar.setProgress(100);
                                seekBar.setEnabled(false);
                                seekBar.getThumb().mutate().setAlpha(0);
                            }
                        }
                        closeMediaPlayer();

                        if (isSelfDestroy(mZkMessage)) {
                            waitAndDelete(mZkMessage);
                        }
                    }
                });

                // The seek listener goes on the views captured at bind time, while enabling uses
                // the row found by position now.
                setCurrentPlayingDetail(mSeekBar, mTimeTextView);
                NewConversationAdapter.ViewHolder holder = mAudioViewUpdateListener.getViewAtPosition(mPosition);
                if (holder != null) {
                    ZalteriaSeekBar seekBar = holder.seekBar;
                    if (seekBar != null) {
                        seekBar.setEnabled(true);
                        seekBar.getThumb().mutate().setAlpha(255);
                    }
                    TextView audioTimeTextView = holder.audioTime;

                    if (audioTimeTextView != null) {
                        audioTimeTextView.setText(DateUtils.formatElapsedTime(0));
                    }
                }

                // Chooses elapsed or remaining display before the first tick is queued.
                mIsCurrentDelfDestroyAudio = isSelfDestroy(mZkMessage);
                updateProgressBar();

            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                // Any setup failure restores the play icon and releases the partly built player,
                // which also clears mCurrentPlayPath.
                e.printStackTrace();
                mPlayButton.setBackgroundResource(R.drawable.grey_play);
                closeMediaPlayer();
            }
        }

    }

    private void stopaudioPlayer() {
        // Does nothing unless a clip is actually playing, so a paused player stays loaded.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            closeMediaPlayer();
        }
    }

    /**
     * The new thread only schedules a Timer; deleteMessage runs on the Timer's own thread 500 ms
     * later, not on mHandler's thread.
     */
    private void waitAndDelete(final ZKMessage message) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        mAudioViewUpdateListener.deleteMessage(message);
                    }
                }, 500);
            }
        };
        thread.start();
    }

    /**
     * getViewAtPosition may return null, and every caller here checks for that.
     */
    public interface OnAudioViewListener {
        NewConversationAdapter.ViewHolder getViewAtPosition(int position);

        void deleteMessage(ZKMessage message);
    }
}
