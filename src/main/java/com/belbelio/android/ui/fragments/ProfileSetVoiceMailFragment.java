/*
 * Lets the user choose between the default voice mail greeting and a custom recorded one, record a
 * new WAV greeting, play the stored greeting back and post a recording to the active profile.
 * Clicks on tagged views go through onClick, which changes state and then redraws the rows through
 * updateScreen. Recording is toggled by startStopRecording, driven by the record layout, key
 * clicks and the recorder's max-time callback. Playback uses one MediaPlayer plus a handler task
 * that moves the seek bar and time label every 100 ms. The active profile is loaded in onResume,
 * so clicks and redraws need onResume to have run first.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.WavAudioRecorder;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaProgressButton;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaPostButton;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProfileSetVoiceMailFragment extends BaseFragment implements View.OnClickListener, WavAudioRecorder.OnWavRecordingListener, ZalteriaProgressButton.OnZalteriaRecordButtonClickListener {
    private static final int TAG_ROW_1 = 1;

    private static final int TAG_ROW_2 = 2;

    private static final int TAG_ROW_RECORD_BTN = 3;

    /**
     * Click tags are boxed by setTag and unboxed in onClick and onZalteriaKeyclick to choose the
     * action.
     */
    private static final int TAG_AUDIO_CANCEL_BUTTON = 13;

    private static final int TAG_AUDIO_PLAY_BUTTON = 14;

    /**
     * Carries the same value 14 as TAG_AUDIO_PLAY_BUTTON, so a key click on the record layout
     * passes the tag check in onZalteriaKeyclick.
     */
    private static final int TAG_AUDIO_RECORD_LAYOUT = 14;

    private RelativeLayout mFirstLayout;

    private ZalteriaTextView mFirstViewTxt;

    private RelativeLayout mSecondLayout;

    private ZalteriaTextView mSecondViewTxt;

    private ImageView mFirstImage;

    private ImageView mSecondImage;

    /**
     * True once the user picks the custom row, so the custom controls show even while the profile
     * setting is still Default.
     */
    private boolean mCustomVoiceMailEnabled = false;

    private Button mRecordButton;

    private ZKProfile mCurrentProfile;

    private ZalteriaButton mAudioCancel;

    private ZalteriaProgressButton mAudioRecord;

    private Button mAudioPost;

    private WavAudioRecorder mRecorder;

    /**
     * While true, updateScreen shows the record panel in place of the "record new" button; set by
     * the record button and cleared by resetRecording or posting.
     */
    private boolean mIsRecording = false;

    private ImageButton mPlayButton;

    private ImageButton mSpeakerButton;

    private ZalteriaSeekBar mSeekBar;

    private ZalteriaTextView mPlayerTime;

    private Handler mHandler = new Handler();

    private Drawable mPlayDrawable;

    private Drawable mPauseDrawable;

    /**
     * Null whenever nothing is playing or paused; stopAudioPlayer releases it and nulls it again.
     */
    private MediaPlayer mMediaPlayer;

    private int mTextColor;

    private int mSubTextColor;

    /**
     * Tells a paused player, which is resumed in place, apart from a fresh start that builds a new
     * player.
     */
    private boolean mIsPaused = false;

    private RelativeLayout mAudioActionLayout;

    private RelativeLayout mRecordLayout;

    /**
     * Play button, seek bar editing and speaker button are switched together; callers often turn
     * seek editing back off right after enabling.
     */
    private void enableMediaPlayer(boolean enable) {
        mPlayButton.setEnabled(enable);
        mSeekBar.setEditable(enable);
        mSpeakerButton.setEnabled(enable);
    }

    /**
     * Reschedules itself every 100 ms while a player exists; pausePlayer and stopAudioPlayer
     * remove it to end the loop.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            if (mMediaPlayer != null) {
                long totalDuration = mMediaPlayer.getDuration();
                long currentDuration = mMediaPlayer.getCurrentPosition();
                int progress = getProgressPercentage(currentDuration, totalDuration);
                try {
                    mSeekBar.setProgress(progress);
                } catch (Exception e) {

                }
                // The cast binds before the division, so milliseconds become whole seconds: 12345
                // ms gives 12, shown as 00:12.
                int currentDurationSec = (int) currentDuration / (1000);

                mPlayerTime.setText(DateUtils.formatElapsedTime(Long.valueOf(currentDurationSec)));

                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Arguments that identify this screen to the screen resolver.
     */
    public static Bundle getBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt("id", DefaultScreenResolver.ID_PROFILE_SETTING_SET_VOICE_MAIL);
        return bundle;
    }

    /**
     * Truncates the ratio to a whole percent: 4500 of 18000 ms gives 25. With both values 0 the
     * division is NaN, and intValue turns NaN into 0.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        final Double percentage = (((double) currentDuration / totalDuration) * 100);
        return percentage.intValue();
    }

    /**
     * Returns 0 for an empty path, missing or non-numeric duration metadata, or any exception, so
     * the play action can treat 0 as "not playable".
     */
    private long getTotalDurationInMs(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(filePath);
                String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (TextUtils.isEmpty(durationStr) == false && TextUtils.isDigitsOnly(durationStr)) {
                    return Integer.parseInt(durationStr);
                }
            } finally {
                // The retriever is released in the finally block even when parsing returns early
                // or throws.
                metadataRetriever.release();
            }
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Only acts while playing; sets mIsPaused so the next play click resumes instead of rebuilding
     * the player.
     */
    private void pausePlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayButton.setImageDrawable(mPlayDrawable);
            mIsPaused = true;
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Leaves the play and speaker buttons enabled but the seek bar locked, at position zero, with
     * the player released.
     */
    private void resetMediaPlayer() {
        enableMediaPlayer(true);
        mSeekBar.setEditable(false);
        mSeekBar.setProgress(0);
        stopAudioPlayer();
        mPlayerTime.setText(DateUtils.formatElapsedTime(Long.valueOf(0)));
        mPlayButton.setImageDrawable(mPlayDrawable);
    }

    /**
     * Returns the record control to its start label and empty progress, and disables posting until
     * a new recording stops.
     */
    private void resetRecording() {
        mRecorder.reset();
        mIsRecording = false;
        mAudioRecord.setPercentageValue(0);
        mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_start_recording_button));
        mAudioPost.setClickable(false);
        mAudioPost.setEnabled(false);
    }

    /**
     * Dragging pauses the update loop; on release the player seeks to the chosen percent and the
     * loop restarts.
     */
    private void setCurrentPlayingDetail(ZalteriaSeekBar mZalteriaSeekBar) {
        mZalteriaSeekBar.setEnabled(true);
        // Listeners
        mZalteriaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mMediaPlayer != null) {
                    int totalDuration = mMediaPlayer.getDuration();
                    // Converts the bar's percent into milliseconds via progressToTimer, e.g. 50
                    // percent of 18750 ms gives 9000 ms.
                    int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(currentPosition);
                    }
                }
                updateProgressBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Each call points the recorder at a new file named by the current time in milliseconds with a
     * .wav suffix, creating the temporary folder first if needed.
     */
    private void setOutputFilePath() {
        String dirPath = ZalteriaSDK.getTemporaryStorageFolder();
        final File dir = new File(dirPath);
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        String filepath = dirPath + File.separator + System.currentTimeMillis() + ".wav";
        mRecorder.setOutputFile(filepath);
    }

    /**
     * Toggles on recorder state: any state other than INITIALIZING or STOPPED is treated as
     * active, so that branch stops, otherwise a new recording starts.
     */
    private void startStopRecording() {

        if (WavAudioRecorder.State.INITIALIZING != mRecorder.getState() && WavAudioRecorder.State.STOPPED != mRecorder.getState()) {
            // In the ERROR state the recorder is released and replaced by a fresh instance with a
            // new output file instead of being stopped; the screen then changes exactly as after a
            // normal stop.
            if (WavAudioRecorder.State.ERROR == mRecorder.getState()) {
                //STOP it
                mRecorder.release();
                mRecorder = WavAudioRecorder.getInstanse();
                mRecorder.setRecordingListener(this);
                setOutputFilePath();
                enableMediaPlayer(true);
                mSeekBar.setEditable(false);

                // Change Label
                mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_rerecord_button));
                mAudioRecord.stopRecord();
                mAudioPost.setClickable(true);
                mAudioPost.setEnabled(true);

            } else {
                // Stop Now
                mRecorder.stop();
                enableMediaPlayer(true);
                mSeekBar.setEditable(false);

                // Change Label
                mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_rerecord_button));
                mAudioRecord.stopRecord();
                mAudioPost.setClickable(true);
                mAudioPost.setEnabled(true);
            }

        } else {
            //START IT
            mRecorder.reset();
            mRecorder = WavAudioRecorder.getInstanse();
            mRecorder.setRecordingListener(this);
            setOutputFilePath();
            // Playback is paused and the player controls disabled so the greeting does not play
            // during recording.
            pausePlayer();
            enableMediaPlayer(false);

            // Change Label
            mAudioRecord.startRecord();

            mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_stop_button));
            // Posting is blocked while recording; the post click also checks for the STOPPED
            // state.
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);

            int maxTime = getMaxRecordTime();
            mAudioRecord.setMaxVlaue(maxTime);
            // prepare must come before start on the recorder.
            mRecorder.prepare();
            mRecorder.start();
        }
    }

    /**
     * Safe to call repeatedly: with no player only the pending update task is removed.
     */
    private void stopAudioPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    private void updateScreen() {
        // The default row counts as chosen only if the profile uses the Default setting and the
        // user has not tapped the custom row.
        boolean isDefault = (mCurrentProfile.getVoiceMailSetting() == ZKProfile.VoiceMailSetting.Default && mCustomVoiceMailEnabled == false);
        mFirstViewTxt.setTextColor(isDefault ? mTextColor : mSubTextColor);
        mSecondViewTxt.setTextColor(isDefault ? mSubTextColor : mTextColor);
        mFirstImage.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        mSecondImage.setVisibility(isDefault ? View.GONE : View.VISIBLE);
        mAudioActionLayout.setVisibility(isDefault ? View.GONE : View.VISIBLE);
        if (isDefault == false) {

            if (mIsRecording) {

                mRecordLayout.setVisibility(View.VISIBLE);

                mRecordButton.setVisibility(View.GONE);
            } else {
                // set record button
                mRecordLayout.setVisibility(View.GONE);
                mRecordButton.setVisibility(View.VISIBLE);
                // With no stored greeting path there is nothing to play, so the player controls
                // stay disabled.
                if (TextUtils.isEmpty(mCurrentProfile.getVoiceMailPath())) {
                    enableMediaPlayer(false);
                } else {
                    enableMediaPlayer(true);
                }
                mRecordButton.setText(Utility.getStringResource(R.string.AUDIO_Record_new));
            }
        } else {
            mRecordButton.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Total duration is cut to whole seconds before scaling, so results are whole seconds in
     * milliseconds: progress 50 of 18750 ms gives 18 s, then 9 s, returned as 9000.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return (currentDuration * 1000);
    }

    /**
     * Resets the recorder only while it is in the RECORDING state; other states are left alone.
     */
    public void stopRecording() {
        if (mRecorder != null && WavAudioRecorder.State.RECORDING == mRecorder.getState()) {
            mRecorder.reset();
        }
    }

    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Text colours are cached here so updateScreen can switch row highlighting without resource
     * lookups.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources resource = Utility.getResource();
        mTextColor = resource.getColor(R.color.text_color);
        mSubTextColor = resource.getColor(R.color.sub_text_color);
    }

    @Override
    public void onClick(View v) {
        // Every branch except the permission request and the play-button early returns falls
        // through to updateScreen at the end.
        switch ((Integer) v.getTag()) {
            case TAG_ROW_1:
                // Picking the default row drops any playback and pending recording before
                // switching the profile to the default greeting.
                resetMediaPlayer();
                resetRecording();
                mCustomVoiceMailEnabled = false;
                mCurrentProfile.enableDefaultVoiceMail();
                break;
            case TAG_ROW_2:
                List<String> perms = PermissionUtil.getRecordAudioPermissions(getActivity());
                // Missing record permissions are requested with request code 10 and the click ends
                // without changing state; the user must tap the row again after granting.
                if (perms.isEmpty() == false) {
                    ActivityCompat.requestPermissions(getActivity(), perms.toArray(new String[perms.size()]), 10);
                    return;
                }
                mCustomVoiceMailEnabled = true;
                // When the profile already stores a greeting path, setCustomVoiceMail is called
                // with null before the screen is redrawn.
                if (TextUtils.isEmpty(mCurrentProfile.getVoiceMailPath()) == false) {
                    mCurrentProfile.setCustomVoiceMail(null);
                }
                break;
            case TAG_ROW_RECORD_BTN:
                // Only swaps the "record new" button for the record panel through updateScreen;
                // recording starts from the panel.
                mIsRecording = true;
                break;
            case TAG_AUDIO_CANCEL_BUTTON:
                resetRecording();
                break;
            case TAG_AUDIO_PLAY_BUTTON:
                String filePath = mCurrentProfile.getVoiceMailPath();
                if (TextUtils.isEmpty(filePath)) {
                    mPlayButton.setEnabled(false);
                } else {
                    // Three cases: a playing player is paused, a paused player is resumed,
                    // otherwise a new player is built for the stored file.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        pausePlayer();
                        return;
                    }

                    if (mMediaPlayer != null && mIsPaused == true) {
                        mMediaPlayer.start();
                        mPlayButton.setImageDrawable(mPauseDrawable);
                        updateProgressBar();
                        return;
                    }
                    long duration = getTotalDurationInMs(filePath);
                    // A zero duration means the file could not be read, so no player is created.
                    if (duration == 0) {
                        return;
                    }
                    mIsPaused = false;
                    mPlayButton.setImageDrawable(mPauseDrawable);
                    mMediaPlayer = new MediaPlayer();
                    try {
                        mMediaPlayer.setDataSource(filePath);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();

                        // On completion the bar is pinned at 100 and the player released, so the
                        // next play click builds a new player.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mPlayButton.setImageDrawable(mPlayDrawable);
                                mSeekBar.setProgress(100);
                                mSeekBar.setEditable(false);
                                stopAudioPlayer();
                            }
                        });

                        setCurrentPlayingDetail(mSeekBar);

                        mSeekBar.setEditable(true);

                        mPlayerTime.setText(DateUtils.formatElapsedTime(Long.valueOf(0)));

                        updateProgressBar();

                    } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        mPlayButton.setImageDrawable(mPlayDrawable);
                    }
                }

                break;
            default:
                break;
        }
        updateScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so the recorder and player fields
        // persist while views are inflated again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_profile_set_voice_mail, null);
        mPlayDrawable = ThemeUtil.convertThemeDrawable(R.drawable.voice_mail_play, Utility.getColorResource(R.color.voice_mail_record_item_color));
        mPauseDrawable = ThemeUtil.convertThemeDrawable(R.drawable.voice_mail_pause, Utility.getColorResource(R.color.voice_mail_record_item_color));
        mFirstLayout = RelativeLayout.class.cast(result.findViewById(R.id.voice_mail_row_1));
        mFirstViewTxt = ZalteriaTextView.class.cast(result.findViewById(R.id.voice_mail_row_1_txt));
        mFirstImage = ImageView.class.cast(result.findViewById(R.id.voice_mail_row_1_img));

        mSecondLayout = RelativeLayout.class.cast(result.findViewById(R.id.voice_mail_row_2_top));
        mAudioActionLayout = RelativeLayout.class.cast(result.findViewById(R.id.audio_action_layout));
        mSecondViewTxt = ZalteriaTextView.class.cast(result.findViewById(R.id.voice_mail_row_2_txt));
        mSecondImage = ImageView.class.cast(result.findViewById(R.id.voice_mail_row_2_img));
        int iconColor = Utility.getColorResource(R.color.voice_mail_tick_icon_color);
        mFirstImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, iconColor));

        mSecondImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, iconColor));
        mPlayButton = ImageButton.class.cast(result.findViewById(R.id.play_actions));
        mPlayButton.setImageDrawable(mPlayDrawable);
        mSpeakerButton = ImageButton.class.cast(result.findViewById(R.id.speaker));
        Drawable speakerDrawable = ThemeUtil.convertThemeDrawable(R.drawable.voice_mail_speaker_normal, Utility.getColorResource(R.color.voice_mail_record_item_color));
        mSpeakerButton.setImageDrawable(speakerDrawable);

        mSeekBar = ZalteriaSeekBar.class.cast(result.findViewById(R.id.seek_bar));
        mRecordButton = Button.class.cast(result.findViewById(R.id.record));
        mPlayerTime = ZalteriaTextView.class.cast(result.findViewById(R.id.player_time));
        mAudioCancel = (ZalteriaButton) result.findViewById(R.id.audio_cancel);
        mAudioCancel.setTag(TAG_AUDIO_CANCEL_BUTTON);
        mAudioCancel.setOnClickListener(this);

        mRecordLayout = RelativeLayout.class.cast(result.findViewById(R.id.record_layout));

        mFirstLayout.setOnClickListener(this);
        mSecondLayout.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);

        mFirstLayout.setTag(TAG_ROW_1);
        mSecondLayout.setTag(TAG_ROW_2);
        mRecordButton.setTag(TAG_ROW_RECORD_BTN);
        mPlayButton.setTag(TAG_AUDIO_PLAY_BUTTON);

        // The recorder gets an output path at view creation so a recording can start without
        // another setup step.
        mRecorder = WavAudioRecorder.getInstanse();
        mRecorder.setRecordingListener(this);

        setOutputFilePath();

        RelativeLayout recordLayout = RelativeLayout.class.cast(result.findViewById(R.id.audio_record_layout));

        mAudioPost = Button.class.cast(result.findViewById(R.id.audio_post));
        // The post button's background comes from a ZalteriaPostButton drawable built with the
        // fragment's activity.
        ZalteriaPostButton zalteriaPostButton = new ZalteriaPostButton(mActivity);
        Utility.setBackground(mAudioPost, zalteriaPostButton.getDrawable());
        recordLayout.setTag(TAG_AUDIO_RECORD_LAYOUT);
        // Taps on the record layout toggle recording directly rather than going through onClick.
        recordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startStopRecording();
            }
        });

        // Same view id as mSeekBar, so this locks the player seek bar until playback starts.
        ZalteriaSeekBar audioRecordSeekBar = (ZalteriaSeekBar) result.findViewById(R.id.seek_bar);
        audioRecordSeekBar.setEditable(false);

        mAudioRecord = (ZalteriaProgressButton) result.findViewById(R.id.audio_start);
        mAudioRecord.setParentView(recordLayout, this);
        // Matches getMaxRecordTime, which replaces this value each time a recording starts.
        mAudioRecord.setMaxVlaue(60);

        mAudioPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting only acts once the recorder has stopped, so a recording still in
                // progress cannot be saved.
                if (WavAudioRecorder.State.STOPPED == mRecorder.getState()) {
                    resetMediaPlayer();
                    mIsRecording = false;
                    String recordedFile = mRecorder.getRecordedFile();
                    // The recorded file becomes the profile's custom greeting; the player is reset
                    // first so an older greeting is no longer playing.
                    mCurrentProfile.setCustomVoiceMail(recordedFile);
                    resetRecording();
                    updateScreen();
                }
            }
        });
        mAudioPost.setClickable(false);
        mAudioPost.setEnabled(false);
        mAudioRecord.setPercentageValue(0);
        mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_start_recording_button));

        return result;
    }

    /**
     * Cleanup runs on destroy, which a retained fragment reaches only when truly removed, not on
     * rotation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
        stopAudioPlayer();
    }

    /**
     * The recorder reports the limit; startStopRecording then stops while the recorder is active,
     * and the progress ring is cleared.
     */
    @Override
    public void onMaxTimeReached() {
        startStopRecording();
        mAudioRecord.setPercentageValue(0);
    }

    /**
     * Forwards the recorder's progress percent to the record control's ring.
     */
    @Override
    public void onProcess(int percentage) {
        mAudioRecord.setPercentageValue(percentage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The active profile is fetched again on every resume, so changes made elsewhere appear
        // when the screen returns.
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        updateScreen();
    }

    @Override
    public void onZalteriaKeyclick(View v, boolean hasKeyPress) {
        try {

            int tag = (Integer) v.getTag();

            if (!hasKeyPress || tag != TAG_AUDIO_PLAY_BUTTON) {
                return;
            }
        } catch (NullPointerException e) {
            return;
        }
        startStopRecording();
    }

    /**
     * Applied to the record control at each recording start as its maximum value.
     */
    private int getMaxRecordTime() {
        return 60;
    }

}
