/*
 * Prepares a profile image for use. A small file is copied as-is into the compress folder. A
 * larger one is decoded, scaled to fit 64x64 for a thumbnail or 600x600 otherwise, rotated by its
 * EXIF orientation, and written as a quality-90 JPEG carrying selected EXIF tags from the source.
 * Results reach the listener with the caller's id. The small-file path reports synchronously
 * inside cropImage, while the large-file path reports success from onPostExecute on the main
 * thread. Failures use code 101; those raised inside compressImage are reported from the worker
 * thread.
 */
package com.zalteria.sdk.android.internal.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileImageCropper {
    private static final String TAG = "ProfileImageCropper";
    private static final boolean DBG = false;

    /**
     * ExifInterface tag names copied from the source to the compressed file. Orientation is not
     * among them; compressImage rotates the pixels instead, so the output carries no source
     * orientation to be applied a second time.
     */
    private static final String[] COPY_EXIF_ATTRIBUTES = {
            "DateTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSDateStamp",
            "Make",
            "Model",
            "WhiteBalance"
    };

    private String mOriginalFilePath;
    private ZKIMManager.OnZKImageCompressListener mCompressListener;
    /**
     * Echoed back in every listener callback so the caller can match the result to its request.
     */
    private int mId;
    private boolean mIsThumbnail;

    public ProfileImageCropper(ZKIMManager.OnZKImageCompressListener compressListener,
            String filePath, boolean isThumbnail, int id) {
        this.mOriginalFilePath = filePath;
        this.mIsThumbnail = isThumbnail;
        this.mCompressListener = compressListener;
        this.mId = id;
    }

    /**
     * Copies each listed tag that the source has. The target file is rewritten only if at least
     * one tag was found. IOException is swallowed, so a source without readable EXIF still yields
     * a usable image.
     */
    private void copyExif(String oldPath, String newPath) {
        try {
            ExifInterface oldExif = new ExifInterface(oldPath);
            ExifInterface newExif = new ExifInterface(newPath);

            String[] attributes = COPY_EXIF_ATTRIBUTES;

            boolean hasAttribute = false;
            for (String attribute : attributes) {
                String value = oldExif.getAttribute(attribute);
                if (value != null) {
                    hasAttribute = true;
                    newExif.setAttribute(attribute, value);
                }
            }

            if (hasAttribute) {
                newExif.saveAttributes();
            }
        } catch (IOException e) {

        }
    }

    /**
     * The options must already hold outWidth and outHeight from a bounds-only decode. Example: a
     * 4000x3000 source scaled to a 600x450 target gives heightRatio round(6.67)=7 and widthRatio
     * round(6.67)=7, so the result is 7. The pixel cap check 12,000,000/49 ≈ 244,898 ≤ 540,000
     * then leaves it at 7. compressImage clamps the targets to at least 1 so these divisions never
     * use zero.
     */
    public int calculateInSampleSize(final BitmapFactory.Options options,
            final int maxWidth,
            final int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxHeight || width > maxWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / maxHeight);
            final int widthRatio = Math.round((float) width
                    / maxWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory, so this is the safety-net.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = maxWidth * maxHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * The reported file size is divided by 1000 and compared with 12 for thumbnails or 256
     * otherwise. Any exception on this path, including one thrown by the listener's
     * onCompressCompleted, is reported as failure 101.
     */
    public void cropImage() {
        try {
            Uri uri = Uri.fromFile(new File(mOriginalFilePath));
            long size = ImageUtil.fileSize(uri) / 1000;
            if (size < (mIsThumbnail ? 12 : 256)) {// small file copy it to compress folder
                File originalFile = new File(mOriginalFilePath);
                File compressedFile = new File(getCompressFilename());
                ImageUtil.copyFile(originalFile, compressedFile);
                mCompressListener.onCompressCompleted(mId, compressedFile.getAbsolutePath());
            } else {
                new ImageCompressionAsyncTask(mOriginalFilePath).execute();
            }
        } catch (Exception e) {
            mCompressListener.onCompressFailed(mId, 101,"Not able to compress the image.");
        }
    }

    /**
     * The name embeds the current time in milliseconds, so each call gives a new file name under
     * the compress folder with a thumbnail or full-size prefix.
     */
    public String getCompressFilename() {
        File dir = new File(ZKIMManagerImpl.getInstance().getCompressFolder());
        return dir.getAbsolutePath()
                + File.separator +  (mIsThumbnail ? "profile_thumb" : "profile_big")
                + System.currentTimeMillis() + ".jpg";
    }

    /**
     * doInBackground runs compressImage on a worker thread. onPostExecute then reports success on
     * the main thread only for a non-empty path, because compressImage has already reported each
     * failure that returns null.
     */
    class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {
        private String mFilePath;

        public ImageCompressionAsyncTask(String filePath) {

            mFilePath = filePath;
        }

        public String compressImage(String filePath) {
            Bitmap scaledBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
            // outHeight. unScaledBitmap therefore stays null unless the second decode succeeds.
            Bitmap unScaledBitmap = BitmapFactory.decodeFile(filePath, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

            float maxHeight = mIsThumbnail ? 64.0f : 600.0f;
            float maxWidth = mIsThumbnail ? 64.0f : 600.0f;
            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

            //resize the image
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;
                }
            }
            // An extreme aspect such as 10000x5 would give 600x0; the clamp makes it 600x1, so
            // createBitmap and calculateInSampleSize never get zero.
            actualWidth = Math.max(actualWidth, 1);
            actualHeight = Math.max(actualHeight, 1);
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
            // The second decode fills outWidth and outHeight with the sampled size, which the
            // ratios below rely on.
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            try {
                //load the bitmap from its path
                unScaledBitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();

            }
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }


            // Scaling about the target's centre, with the decoded bitmap drawn centred there, maps
            // it exactly onto the target. Example: a 1000x750 decode and a 600x450 target give
            // ratio 0.6. The draw starts at (-200,-150), and 300 + (-200-300)×0.6 = 0 while 300 +
            // (800-300)×0.6 = 600.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
            if (scaledBitmap != null && unScaledBitmap != null) {
                Canvas canvas = new Canvas(scaledBitmap);
                canvas.setMatrix(scaleMatrix);
                canvas.drawBitmap(unScaledBitmap, middleX - unScaledBitmap.getWidth() / 2, middleY - unScaledBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            } else {
                // Reported here on the worker thread; returning null keeps onPostExecute from also
                // reporting success.
                mCompressListener.onCompressFailed(mId, 101,"Not able to compress the image.");
                return null;
            }


            ExifInterface exif;
            try {
                exif = new ExifInterface(filePath);

                // EXIF orientations 6, 3 and 8 map to clockwise rotations of 90, 180 and 270
                // degrees. Any other value, including the default 0 for a missing tag, leaves the
                // pixels as they are.
                int orientation = exif.getAttributeInt("Orientation", 0);

                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                // Builds a rotated copy, so for 90 or 270 degrees the output width and height
                // swap, for example 600x450 becomes 450x600.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                        scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                        matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String compressedFileName = getCompressFilename();

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(compressedFileName);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mCompressListener.onCompressFailed(mId, 101,"Not able to compress the image.");
                return null;
            } finally {
                // The stream is closed whether or not writing succeeded, and before copyExif
                // reopens the file.
                FileUtils.closeQuietly(out);
            }

            // EXIF is copied only after the JPEG is fully written, since ExifInterface reads and
            // rewrites that file.
            if(compressedFileName != null && filePath != null){
                copyExif(filePath, compressedFileName);
            }

            return compressedFileName;
        }

        @Override
        protected String doInBackground(String... params) {
            return compressImage(mFilePath);
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if (!TextUtils.isEmpty(filePath)) {
                mCompressListener.onCompressCompleted(mId, filePath);
            }
        }
    }
}
