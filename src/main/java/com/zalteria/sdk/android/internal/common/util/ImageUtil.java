package com.zalteria.sdk.android.internal.common.util;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Byte-level helpers for image and attachment files: copying, sizes, MIME types and raw reads and
 * writes.
 */
public class ImageUtil {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Copies source to destination, replacing it.
     *
     * @return true when the copy was written
     */
    public static boolean copyFile(File source, File destination) {
        try {
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Size in bytes of the file behind a file:// or content:// uri, 0 when it cannot be read.
     * Sizes above Integer.MAX_VALUE are capped there.
     */
    public static int fileSize(Uri uri) {
        if (uri == null) {
            return 0;
        }
        long size;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            size = path == null ? 0 : new File(path).length();
        } else {
            size = 0;
            AssetFileDescriptor descriptor = null;
            try {
                descriptor = ZalteriaSDK.getApplicationContext().getContentResolver()
                        .openAssetFileDescriptor(uri, "r");
                if (descriptor != null && descriptor.getLength() > 0) {
                    size = descriptor.getLength();
                }
            } catch (IOException e) {
                size = 0;
            } finally {
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return (int) Math.min(size, Integer.MAX_VALUE);
    }

    /**
     * MIME type for the file extension of the path, for example "image/jpeg" for "a.JPG", or
     * "application/octet-stream" when the extension is unknown.
     */
    public static String getMimeType(String path) {
        String extension = FileUtils.getFileExtension(path).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    /**
     * @return the whole content of the file, or null when it cannot be read
     */
    public static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the bytes to the file, replacing it. Missing parent folders are created.
     *
     * @return true when the bytes were written
     */
    public static boolean save(File file, byte[] data) {
        if (file == null || data == null) {
            return false;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
