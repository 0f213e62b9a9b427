package com.zalteria.sdk.android.internal.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.zalteria.sdk.android.ZKIMManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks an image attachment before it is sent: the picture is scaled so that its longer side is
 * at most MAX_SIDE pixels, turned upright from its EXIF orientation and saved as JPEG in the
 * SDK's compress folder. The work runs on its own thread; the listener is called on the main
 * thread with the id the caller passed, so a caller compressing several images can match the
 * results.
 */
public class ImageCompresser {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;
    private static final int COMPRESS_FAILED = 101;

    private final ZKIMManager.OnZKImageCompressListener mListener;
    private final String mFilePath;
    private final int mId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ImageCompresser(ZKIMManager.OnZKImageCompressListener listener, String filePath, int id) {
        this.mListener = listener;
        this.mFilePath = filePath;
        this.mId = id;
    }

    /**
     * Starts the compression and returns at once.
     */
    public void compress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = compressToFile();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener == null) {
                            return;
                        }
                        if (result != null) {
                            mListener.onCompressCompleted(mId, result);
                        } else {
                            mListener.onCompressFailed(mId, COMPRESS_FAILED, "Not able to compress the image.");
                        }
                    }
                });
            }
        }, "image_compress").start();
    }

    /**
     * @return the path of the compressed JPEG, or null when the image cannot be decoded or saved
     */
    private String compressToFile() {
        if (mFilePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Power-of-two subsampling while the decoded image stays at least MAX_SIDE on its longer
        // side; the exact scaling is done below.
        int sampleSize = 1;
        while (Math.max(width, height) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(mFilePath, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longerSide;
            matrix.postScale(scale, scale);
        }
        int rotation = readRotation(mFilePath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        Bitmap output = bitmap;
        try {
            if (!matrix.isIdentity()) {
                output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (OutOfMemoryError e) {
            bitmap.recycle();
            return null;
        }

        File folder = new File(ZKFileStorage.getCompressFolder());
        File target = new File(folder, "compressed_" + mId + "_" + System.currentTimeMillis() + ".jpg");
        boolean saved = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                saved = output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            saved = false;
        } finally {
            if (output != bitmap) {
                output.recycle();
            }
            bitmap.recycle();
        }
        if (!saved) {
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }

    /**
     * EXIF orientation codes 6, 3 and 8 give 90, 180 and 270 degrees; anything else gives 0.
     */
    private static int readRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            // no readable EXIF data: keep the pixels as they are
        }
        return 0;
    }
}
