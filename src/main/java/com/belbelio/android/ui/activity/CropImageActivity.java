/*
 * Lets the user pick an image from the gallery or the camera, copies it into a temporary cache
 * file, and decodes that file into the crop view. Save crops the bitmap, writes it to internal
 * storage, and returns the file path two ways: a local broadcast with action "image" and the
 * activity result, both under the "file" extra. Discard, the home arrow, a cancelled picker, or a
 * bitmap that fails to decode each finish the activity. Both launchers are registered as field
 * initializers, because registerForActivityResult must be called before the activity is started.
 */
package com.belbelio.android.ui.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.imagecrop.ZalteriaCropImageView;
import com.belbelio.android.ui.fragments.GetImageDialogFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CropImageActivity, Activity to handle cropping of the image 
 * 
 * 
 */
public class CropImageActivity extends BaseActivity
{
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    /**
     * Optional intent extra. "circular" selects a circular focus area, and any other non-empty
     * value selects a rectangular one. If the extra is missing, the view keeps its default.
     */
    public static final String INTENT_CROP_KEY_FOCUS_AREA = "crop_focus_area";
    public static final String INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR = "circular";
    public static final String INTENT_CROP_VALUE_FOCUS_AREA_RECTANGULAR = "rectangular";
    private ZalteriaCropImageView mImageView;
    /**
     * Working copy that each image source is copied into before decoding. Its name carries the
     * creation time in seconds.
     */
    private File mFileTemp;
    /**
     * Full decoded image. While it is null, Save simply finishes the activity.
     */
    private Bitmap mBitmap;
    private Bitmap finalBitmap;
    private Uri photoURI = null;
    private String mImagePath;

    /**
     * Copies the input to the output in 1024-byte chunks until read returns -1. Neither stream is
     * closed here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Ignores a null argument and swallows the IOException. Closing an already closed Closeable
     * has no effect, so the finally blocks can call it after the explicit closes.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * GetContent returns null when the user backs out, and in that case the activity finishes. A
     * failed copy is only printed, and the activity stays open with nothing loaded.
     */
    ActivityResultLauncher<String> pickImages = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>()
    {
        @Override
        public void onActivityResult(Uri result)
        {
            if (result != null)
            {
                FileOutputStream fos = null;
                InputStream is = null;
                try
                {
                    is = getContentResolver().openInputStream(result);
                    fos = new FileOutputStream(mFileTemp);
                    copyStream(is, fos);
                    // Both streams are closed before startCropImage so that the temp file is fully
                    // written when it is decoded.
                    fos.close();
                    is.close();
                    startCropImage();
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
                finally
                {
                    closeQuietly(fos);
                    closeQuietly(is);
                }

            }
            else
            {
                finish();
            }
        }
    });
    /**
     * TakePicture reports true once the camera has written to the given uri. The uri is read back
     * from preferences, where getFromCamera stored it, so it is still available if this activity
     * instance was recreated while the camera was open.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(),
        getActivityResultRegistry(), new ActivityResultCallback<Boolean>()
        {
            @Override
            public void onActivityResult(Boolean result)
            {
                if (result)
                {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try
                    {
                        String strUri = ZalteriaPreferenceUtil.getInstance().getStringValue("photo_uri", "");
                        // An empty stored uri skips loading and leaves the activity open. Any
                        // exception in this block is swallowed.
                        if (!TextUtils.isEmpty(strUri))
                        {
                            is = getContentResolver().openInputStream(Uri.parse(strUri));
                            fos = new FileOutputStream(mFileTemp);
                            copyStream(is, fos);
                            fos.close();
                            is.close();
                            startCropImage();

                        }
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        closeQuietly(fos);
                        closeQuietly(is);
                    }
                }
                else
                {
                    finish();
                }
            }
        });

    @TargetApi(11)
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The flag is set on the window before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.cropimage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.IMAGEEDIT_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        mImageView = (ZalteriaCropImageView) findViewById(R.id.image);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String focusArea = (String) extras.get(INTENT_CROP_KEY_FOCUS_AREA);
            if (!TextUtils.isEmpty(focusArea))
            {
                if (focusArea.equals(INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR))
                {
                    mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.CIRCLE);
                }
                else
                {
                    mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.RECTANGLE);
                }
            }
        }

        // Seconds granularity means two activities created within the same second share the same
        // file name.
        mFileTemp = new File(getCacheDir(), "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg");

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View _v)
            {
                finish();
            }
        });

        final Button saveButton = (Button) findViewById(R.id.save);
        ZalteriaColorButton zb = new ZalteriaColorButton(this, Utility.getColorResource(R.color.green_button_color));
        zb.setBottonRight();
        Utility.setBackground(saveButton, zb.getDrawable());
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                // If the crop returns null, Save does nothing and the activity stays open.
                if (mBitmap != null)
                {
                    finalBitmap = mImageView.getFinalBitmap(mBitmap);
                    if (finalBitmap != null)
                    {
                        saveImage();
                    }
                }
                else
                {
                    finish();
                }
            }
        });
        // The source dialog is shown only on the first creation, so recreating the activity does
        // not open it again.
        if (savedInstanceState == null)
        {
            editImage();
        }

    }

    /**
     * Shows the gallery or camera choice. The camera path creates a cache file named with the
     * current milliseconds and exposes it through FileProvider. The authority passed to
     * FileProvider must match a provider declared by the app.
     */
    private void editImage()
    {
        FragmentManager fm = getSupportFragmentManager();
        GetImageDialogFragment confirmDialog = new GetImageDialogFragment();
        confirmDialog.setListener(new GetImageDialogFragment.ImageGetterOptionListener()
        {

            @Override
            public void getFromGallery()
            {
                pickImages.launch("image/*");
            }

            @Override
            public void getFromCamera()
            {
                try
                {
                    File file = new File(getCacheDir().getPath(), System.currentTimeMillis() + ".jpeg");
                    photoURI = FileProvider.getUriForFile(CropImageActivity.this, "com.jaltebex.vtl.provider", file);
                    takePicture.launch(photoURI);
                    // The uri is saved right after launch. The result callback arrives later, so
                    // it can read this value.
                    ZalteriaPreferenceUtil.getInstance().setStringValue("photo_uri", photoURI.toString());
                }
                catch (ActivityNotFoundException cnfe)
                {
                    cnfe.printStackTrace();

                }
            }
        });

        confirmDialog.show(fm, "get_image");
    }

    /**
     * startCropImage, loads the picked image into the crop view
     */
    private void startCropImage()
    {
        mImagePath = mFileTemp.getPath();
        mBitmap = Utility.getBitmap(CropImageActivity.this, mImagePath);
        mImageView.setImageBitmap(mBitmap);
        if (mBitmap == null)
            finish();

    }

    /*
     * saveImage, stores the cropped image and returns its path
     */
    private void saveImage()
    {
        String imgName = "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg";
        String filePath = Utility.saveImageToInternalStorage(this, finalBitmap, imgName);

        Intent intentClose = new Intent("image");
        intentClose.putExtra("file", filePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentClose);

        setResult(RESULT_OK, intentClose);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home arrow behaves like Discard and finishes without a result.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
