package com.belbelio.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The phone's media store for tests: a small MediaStore provider over an in-memory SQLite table of
 * the pictures and videos in the phone's camera folder, as much of the system provider as the app
 * uses (the images and video collections; the phone has made no thumbnails). It also writes media
 * files as the phone's camera and recorders do, and tells the phone's media framework what a video
 * file holds (its size, length and frame), which Robolectric can't read from the file itself; a
 * test that shows videos runs with {@link Frames}.
 */
public class PhoneMedia extends ContentProvider {
    private SQLiteDatabase db;

    /** Installs the media store. */
    public static PhoneMedia install() {
        return Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** A photo the camera took: a JPEG of this size in the camera folder, listed in the store. */
    public File addPicture(String name, int width, int height) throws IOException {
        File file = new File(cameraFolder(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(width % 256, height % 256, 128));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        add(file, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/jpeg", width, height, 0);
        return file;
    }

    /** A video the camera recorded, in the camera folder, listed in the store. */
    public File addVideo(String name, int width, int height, long durationMs) throws IOException {
        File file = new File(cameraFolder(), name);
        writeVideo(file, width, height, durationMs);
        add(file, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "video/mp4", width, height, durationMs);
        return file;
    }

    /** Leaves a short MP4 video at this path, as the phone's video recorder does. */
    public static void writeVideo(File file, int width, int height, long durationMs) throws IOException {
        Files.write(file.toPath(), mp4("isom"));
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        // the frame a thumbnail is made of: the one in the middle of the video
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
    }

    /** Leaves a short AAC recording in an MP4 file at this path, as the phone's sound recorder does. */
    public static void writeAudio(File file) throws IOException {
        Files.write(file.toPath(), mp4("M4A "));
    }

    /** An MP4 file: its file-type box with this brand and a media-data box of a little data. */
    private static byte[] mp4(String brand) {
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + 512);
        mp4.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put(brand.getBytes(StandardCharsets.US_ASCII))
                .putInt(0).put("isom".getBytes(StandardCharsets.US_ASCII)).put("mp41".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(8 + 512).put("mdat".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 512; i++) {
            mp4.put((byte) i);
        }
        return mp4.array();
    }

    private static File cameraFolder() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        folder.mkdirs();
        return folder;
    }

    private void add(File file, int mediaType, String mimeType, int width, int height, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.MediaColumns.RESOLUTION, width + "x" + height);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + count());
        insert(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private long count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM files", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
                + " resolution TEXT, duration INTEGER, date_added INTEGER)");
        return true;
    }

    /** The rows of the collection a URI names (content://media/external/images/media, .../video/media). */
    private static String collection(Uri uri) {
        java.util.List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"media".equals(path.get(2))) {
            return "0";
        }
        String type = "images".equals(path.get(1)) ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : "video".equals(path.get(1)) ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : "0";
        return path.size() > 3 ? type + " AND _id = " + Long.parseLong(path.get(3)) : type;
    }

    private static String and(String a, String b) {
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, and(collection(uri), selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", "images".equals(uri.getPathSegments().get(1))
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        Uri added = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return added;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, and(collection(uri), selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", and(collection(uri), selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The phone's media framework also gives a video's frame scaled to fit a size (a thumbnail of a
     * video larger than the thumbnail asks for it), here made from the frame that writeVideo stored.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Frames extends ShadowMediaMetadataRetriever {
        @Implementation(minSdk = Build.VERSION_CODES.R)
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                    Math.round(frame.getHeight() * scale), true);
        }
    }
}
