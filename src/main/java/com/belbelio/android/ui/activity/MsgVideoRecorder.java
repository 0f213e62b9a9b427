/*
 * Records a short video from camera 0 and sends it as a video attachment message. The inner
 * surface view opens the camera and runs a live preview. The first tap on the record button
 * releases that camera, reopens it in prepareMediaRecorder and hands it to a MediaRecorder. The
 * second tap stops recording and passes the file to sendAttachmentMessage. Both paths share
 * mediaRecorder, the camera held by the surface view, the rotation in cameraRotationDegree and the
 * static output file name. Extras from getIntent set the chat, an expiry that also caps the clip
 * length, and whether a new chat is created first.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.ZVLog;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MsgVideoRecorder extends Activity
{

    /**
     * Bundle keys written by getIntent and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";

    private static final String INTENT_DATA_EXPIRE_TIME = "intent_data_expire_time";

    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    
    private static final int VIDEO_SOURCE = MediaRecorder.VideoSource.CAMERA;
    
    private static final int VIDEO_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    
    private static final int AUDIO_ENCODING_FORMAT = MediaRecorder.AudioEncoder.AAC;
    
    private static final int VIDEO_ENCODING_FORMAT = MediaRecorder.VideoEncoder.H264;
    
    /**
     * Recording limit in milliseconds (30 000, i.e. 30 s), applied only when no expiry time was
     * passed in.
     */
    private static final int MAX_VIDEO_DURATION = 1000 * 30;
    
    /**
     * Recording file limit in bytes: 1024 * 1024 * 10 = 10 485 760.
     */
    private static final int MAX_VIDEO_SIZE = 1024 * 1024 * 10;
    
    private boolean mForNewMsg = false;

    private MediaRecorder mediaRecorder;

    private MyCameraSurfaceView myCameraSurfaceView;

    /**
     * Path of the current output file, built from the temporary storage folder and the start time
     * in milliseconds, giving a name of the form <folder>/<millis>.mp4.
     */
    private static String mRecordingFileName;
    
    private long mChatId;
    
    /**
     * Message lifetime in seconds; -1 when the extra is absent, which also selects the 30 s
     * recording cap.
     */
    private int mExpireTime;
    
    private ArrayList<ZKParticipant> participants;
    
    /**
     * Chosen once in onCreate; only its frame width and height are applied to the recorder.
     */
    private CamcorderProfile camcorderProfile;
    
    ImageButton recordButton;
    
    boolean recording;
    
    SurfaceHolder surfaceHolder;
    
    /**
     * Display-dependent rotation in degrees, recomputed whenever the camera is opened or the
     * surface changes, and reused for the recorder's orientation hint.
     */
    private int cameraRotationDegree;
    
    /**
     * Toggles between starting and stopping based on the recording flag, which becomes true only
     * after start() succeeds.
     */
    View.OnClickListener recordButtonOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (recording)
            {
                // stop recording and release camera
                try
                {
                    mediaRecorder.stop(); // stop the recording
                }
                catch (Exception e)
                {
                    // for the case that mediaRecorder isn't initialized
                    // correctly
                    recordButton.setEnabled(false);
                    recordButton.setClickable(false);
                    // The recorder is not released here; waitAndFinish retries stop() a second
                    // later, then releases it and closes the screen, while the disabled button
                    // blocks further taps.
                    waitAndFinish();
                    return;
                }
                
                // The recorder is released before the file is handed on, and the preview camera is
                // not reopened because the screen finishes right after sending.
                releaseMediaRecorder();
                recordButton.setImageResource(R.drawable.btn_video_rec_start);
                
                // An empty name means there is nothing to send, so the screen just closes.
                if (!TextUtils.isEmpty(mRecordingFileName))
                {
                    sendAttachmentMessage(mRecordingFileName);
                }
                else
                {
                    finish();
                }
            }
            else
            {
                // The button stays disabled while the camera is reopened and the recorder
                // prepared, so a second tap cannot start a parallel setup.
                recordButton.setEnabled(false);
                recordButton.setClickable(false);
                
                mRecordingFileName = ZalteriaSDK.getTemporaryStorageFolder() + File.separator + System.currentTimeMillis()
                        + ".mp4";
                
                // The preview's camera must be released first because prepareMediaRecorder opens
                // camera 0 again, and Camera.open fails while another handle holds it.
                myCameraSurfaceView.releaseCamera();
                // Any setup failure closes the screen without a recording.
                if (!prepareMediaRecorder())
                {
                    finish();
                    return;
                }
                
                try
                {
                    // start() can still throw after a successful prepare; the recorder is then
                    // released and the screen closed.
                    mediaRecorder.start();
                }
                catch (RuntimeException e)
                {
                    releaseMediaRecorder();
                    finish();
                    return;
                }
                recording = true;
                recordButton.setImageResource(R.drawable.btn_video_rec_stop);
                recordButton.setEnabled(true);
                recordButton.setClickable(true);
            }
        }
    };

    /**
     * Builds the launch intent; the participant list travels as a Serializable and is only used
     * when forNewMsg is true.
     */
    public static Intent getIntent(long chatId, int expire_time, Activity activity, boolean forNewMsg,
            ArrayList<ZKParticipant> participants)
    {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putInt(INTENT_DATA_EXPIRE_TIME, expire_time);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);

        Intent intent = new Intent(activity, MsgVideoRecorder.class);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Opens the camera again and stores it on the surface view so releaseCamera frees it later,
     * then configures a MediaRecorder around it. Returns false when no camera can be opened or
     * when prepare() fails; in the second case the recorder is also released.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean prepareMediaRecorder()
    {
    	Camera camera = myCameraSurfaceView.mCamera = myCameraSurfaceView.getCameraInstance();
        mediaRecorder = new MediaRecorder();
        if (camera != null)
        {
            // The camera must be unlocked before MediaRecorder can take it over.
            camera.unlock();

            mediaRecorder.setCamera(camera);
            
            // Orientation hint in degrees so players show the clip upright. For example, a back
            // camera mounted at 90 with the display at rotation 0 gives 90.
            mediaRecorder.setOrientationHint(myCameraSurfaceView.getCameraDisplayOrientation());
            
            // MediaRecorder requires this order: sources, then output format, then encoders and
            // size, then output file and prepare().
            mediaRecorder.setAudioSource(AUDIO_SOURCE);
            mediaRecorder.setVideoSource(VIDEO_SOURCE);
            
            mediaRecorder.setOutputFormat(VIDEO_OUTPUT_FORMAT);
            mediaRecorder.setAudioEncoder(AUDIO_ENCODING_FORMAT);
            mediaRecorder.setVideoEncoder(VIDEO_ENCODING_FORMAT);
            
            ZVLog.d("xxxx", "camcorderProfile.videoFrameWidth : " + camcorderProfile.videoFrameWidth);
            ZVLog.d("xxxx", "camcorderProfile.videoFrameHeight : " + camcorderProfile.videoFrameHeight);
            
            // Only the profile's frame dimensions are taken from the chosen profile.
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            
            mediaRecorder.setMaxFileSize(MAX_VIDEO_SIZE);
            // With an expiry the clip may last that many seconds, e.g. mExpireTime 10 gives
            // setMaxDuration(10000).
            if (mExpireTime == -1)
            {
                // don't have expire time
                mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION);
            }
            else
            {
                mediaRecorder.setMaxDuration(mExpireTime * 1000);
            }
            
            // set output file
            mediaRecorder.setOutputFile(mRecordingFileName);

            // set preview output
            mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

            // prepare configured MediaRecorder
            try
            {
                // prepare() checks the whole configuration; both failure types release the
                // recorder and report false.
                mediaRecorder.prepare();
            }
            catch (IllegalStateException e)
            {
                releaseMediaRecorder();
                return false;
            }
            catch (IOException e)
            {
                releaseMediaRecorder();
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Resets and releases only when a recorder exists, then clears the field, so repeated calls do
     * nothing.
     */
    private void releaseMediaRecorder()
    {
        if (mediaRecorder != null)
        {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
        }
    }

    /**
     * Preview view that holds a Camera handle for camera 0 and restarts the preview as its surface
     * is created or changed. It also computes the rotation used for both the preview and the
     * recording.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        private SurfaceHolder mHolder;

        private Camera mCamera;

        /**
         * Set to 0 here and in getCameraInstance, so camera 0 is used for preview and recording
         * whichever way it faces.
         */
        private int defaultCameraID = 0;

        public MyCameraSurfaceView(Context context)
        {
            super(context);
            mCamera = getCameraInstance(); // get the camera instance
            mHolder = getHolder(); // get a holder for surface
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Returns null instead of throwing when camera 0 is busy or absent. On success it also
         * sets the preview rotation and stores it in cameraRotationDegree.
         */
        private Camera getCameraInstance()
        {
            Camera mCamera = null;
            try
            {
                defaultCameraID = 0;
                mCamera = Camera.open(defaultCameraID); // attempt to get a
                                                        // Camera instance
            }
            catch (Exception e)
            {
                // Camera is not available (in use or does not exist)
                // mCamera is still equal to null
            }

            if (mCamera != null)
            {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                MsgVideoRecorder.this.cameraRotationDegree = setCameraDisplayOrientation(defaultCameraID, mCamera,
                        rotation);
            }
            return mCamera; // returns null if camera is unavailable

        }

        /**
         * Does nothing if no camera is held; otherwise frees it and clears the field.
         */
        private void releaseCamera()
        {
            if (mCamera != null)
            {
                mCamera.release(); // release the camera for other applications
                mCamera = null;
            }
        }

        /**
         * Adds 180 degrees for a front camera, e.g. a stored rotation of 90 gives 270; back
         * cameras use the stored value unchanged.
         */
        public int getCameraDisplayOrientation()
        {
            return isCameraFacingBack(defaultCameraID) ? MsgVideoRecorder.this.cameraRotationDegree
                    : 180 + MsgVideoRecorder.this.cameraRotationDegree;
        }

        public boolean isCameraFacingBack(int camerId)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(camerId, info);
            return (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        /**
         * Converts a Surface.ROTATION_* constant to degrees and combines it with the sensor
         * mounting angle. The result is applied to the preview only if a camera is given.
         */
        public int setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera, int degrees)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            switch (degrees)
            {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            int result;
            // Front cameras are mirrored, so the sum is negated: orientation 270 with display 90
            // gives (270+90)%360 = 0, then (360-0)%360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            }
            else
            { // back-facing
                // Back cameras subtract the display angle, and +360 keeps the value non-negative.
                // For example, orientation 90 with display 270 gives (90-270+360)%360 = 180.
                result = (info.orientation - degrees + 360) % 360;
            }
            if (camera != null)
            {
                camera.setDisplayOrientation(result);
            }

            return result;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

            // Nothing to do until a surface exists.
            if (mHolder.getSurface() == null)
            {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try
            {
                // Wrapped because the preview may not be running, or mCamera may be null if
                // opening failed.
                mCamera.stopPreview();
            }
            catch (Exception e)
            {
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings
            try
            {
                int rotation;
                // Rotation is recomputed so that turning the device updates both the preview and
                // the later recording hint.
                rotation = getWindowManager().getDefaultDisplay().getRotation();
                MsgVideoRecorder.this.cameraRotationDegree = setCameraDisplayOrientation(defaultCameraID, mCamera,
                        rotation);

                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
            catch (Exception e)
            {

            }

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Any camera opened in the constructor is released before a fresh one is opened, so
            // only one handle is held.
            if (mCamera != null)
            {
                releaseCamera();
            }

            // The Surface has been created, now tell the camera where to draw
            // the preview.
            mCamera = getCameraInstance();
            // If no camera opened, the null call throws into the empty catch and the view shows no
            // preview.
            try
            {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
            catch (Exception e)
            {
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The camera is freed with the surface so it can be opened again elsewhere.
            releaseCamera();
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        recording = false;
        
        // Prefers 480p, then 720p, then the device's lowest-quality profile.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
        {
        	camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        }
        else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
        {
        	camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        else
        {
        	camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
        
        setContentView(R.layout.msg_video_recorder);
        
        if (getIntent() != null)
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                mChatId = bundle.getLong(INTENT_DATA_CHAT_ID);
                // -1 marks no expiry for prepareMediaRecorder.
                mExpireTime = bundle.getInt(INTENT_DATA_EXPIRE_TIME, -1);
                mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
                participants = (ArrayList<ZKParticipant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
            }
        }
        
        // Create our Preview view and set it as the content of our activity.
        myCameraSurfaceView = new MyCameraSurfaceView(this);
        // The preview view is created in code and added to the layout's container.
        LinearLayout myCameraPreview = (LinearLayout) findViewById(R.id.videoview);
        myCameraPreview.addView(myCameraSurfaceView);

        recordButton = (ImageButton) findViewById(R.id.record);
        recordButton.setOnClickListener(recordButtonOnClickListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen mid-recording stops it without sending the file. stop() may throw
        // here, and the error is ignored.
        if (recording)
        {
            recording = false;
            recordButton.setImageResource(R.drawable.btn_video_rec_start);
            try
            {
                mediaRecorder.stop(); // stop the recording
            }
            catch (Exception e)
            {
            }
        }
        // The recorder is released before the camera it was using.
        releaseMediaRecorder(); // if you are using MediaRecorder, release it
                                // first
        myCameraSurfaceView.releaseCamera(); // release the camera immediately on pause event
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    }

    /**
     * For a new conversation, first creates a chat with the participants and returns without
     * sending if the id is negative. It then attaches the file and a JPEG thumbnail, applies the
     * expiry and sends.
     */
    private void sendAttachmentMessage(String aFileName)
    {
        if (mForNewMsg)
        {
            mChatId = ChatUtil.createChat(participants, this, false);
            if (mChatId < 0)
            {
                return;
            }
        }
        
        MessageUtils msgUtils = new MessageUtils(mChatId);
        msgUtils.setAttachmentFile(aFileName, ZKMessage.ZKAttachmentType.VIDEO);

        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(aFileName, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bmp != null)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 30 of 100 keeps the preview bytes small.
            bmp.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
            msgUtils.setAttachmentPreview(bytes.toByteArray());
        }

        // mExpireTime is passed as is, including -1 when there is no expiry.
        msgUtils.setValidFor(mExpireTime);

        msgUtils.sendMessage();

        // Only a newly created chat reports RESULT_OK and opens its conversation page before this
        // screen closes.
        if (mForNewMsg)
        {
            setResult(Activity.RESULT_OK);
            ChatUtil.openConversationPage(this, mChatId);
        }
        
        finish();
    }

    /**
     * Retries stop() on the UI thread one second later, then releases the recorder and finishes.
     * The Timer thread only schedules the work; the recorder and finish() are touched on the UI
     * thread.
     */
    private void waitAndFinish()
    {
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            // The catch also absorbs the case where mediaRecorder is already null.
                            mediaRecorder.stop(); // stop the recording
                        }
                        catch (Exception e)
                        {
                            // for the case that mediaRecorder isn't
                            // initialized
                            // correctly
                        }
                        releaseMediaRecorder();
                        finish();
                    }
                    
                });
            }
        }, 1000);
    }
    
    

}
