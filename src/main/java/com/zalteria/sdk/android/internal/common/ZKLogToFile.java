/*
 * Manages a lazily created singleton that decides whether file logging can proceed based on free
 * external storage, and dumps the current logcat buffer into a log file. getInstance builds the
 * instance under a class lock with a double check on a volatile field. clearInstance and
 * hasInstance reset and test that field. canLogFile caches its storage decision in static fields,
 * and extractLogToFile runs logcat, copies its output into a file named by DebugInfoHelper, then
 * destroys the process.
 */
package com.zalteria.sdk.android.internal.common;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zalteria.sdk.android.internal.common.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZKLogToFile {

    /**
     * Minimum free space in bytes used by isLoggable: 5 * 1024 * 1024 = 5,242,880.
     */
    private static final double AVAILABLE_SPACE = 5 * 1024 * 1024;  // 5 meg bytes
    private static boolean mCanLogFile = false;
    private static int mTotalTempLogCount = 0;
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed object.
     */
    private static volatile ZKLogToFile instance = null;

    private ZKLogToFile() {
        // Prevent form the object creation
    }

    /**
     * Caches the storage decision. While disabled, storage is queried on every call. While
     * enabled, it is rechecked only every 5000th call.
     */
    private boolean canLogFile(int dataLen) {

        if( mCanLogFile ) {

            mTotalTempLogCount++;

            // Example: when enabled, calls 1 to 4999 return true without touching storage, and
            // call 5000 resets the counter and rechecks.
            if( mTotalTempLogCount == 5000 ) {

                mTotalTempLogCount = 0;

                // A cleared instance also turns logging off at the next recheck.
                if( instance==null || !doesSdcardHasEnufSpace( dataLen ) ) {
                    mCanLogFile = false;
                } else {
                    mCanLogFile = true;
                }
            }

        } else {
            if( instance==null || !doesSdcardHasEnufSpace( dataLen ) ) {
                mCanLogFile = false;
            } else {
                mCanLogFile = true;
            }
        }

        return mCanLogFile;
    }

    /**
     * After this, getInstance creates a new object and canLogFile's next check fails.
     */
    public static void clearInstance() {
        instance = null;
    }

    /*
    *
    * For getting the available space in sdcard
    */
    private static boolean doesSdcardHasEnufSpace(double dataLen) {

        // A missing directory, a missing path or a path that StatFs rejects all count as not
        // enough space.
        File sdCard = Environment.getExternalStorageDirectory();

        if(null==sdCard) {
            return false;
        }

        final String dirPath = sdCard.getPath();

        if(null==dirPath) {
            return false;
        }

        StatFs stat = null;

        try {
            stat = new StatFs(dirPath);
        } catch( IllegalArgumentException iae ) {
            return false;
        }

        // Multiplied as doubles to avoid int overflow: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, which is beyond the int range.
        final double availabeSpace = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();

        // Strictly less, so free space exactly equal to dataLen is rejected.
        if( dataLen < availabeSpace ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds "tag:msg\r\n" followed by the throwable's stack trace, with a null msg treated as
     * empty.
     */
    private static String getFormattedMessage(String tag, String msg, Throwable throwable) {
        if (msg == null) {
            msg = "";
        }
        return new StringBuffer(tag).append(":").append(msg).append("\r\n").append(Log.getStackTraceString(throwable)).toString();
    }

    public static ZKLogToFile getInstance() {

        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating one.
        if(instance == null) {

            synchronized (ZKLogToFile.class) {
                if(instance == null) {
                    instance = new ZKLogToFile();
                }
            }
        }

        return instance;
    }

    public static boolean hasInstance(){
        return instance != null;
    }

    /**
     * Requires mounted external storage and more than 5,242,880 free bytes.
     */
    private static boolean isLoggable() {

        if ( !isSdCardPresent() ) {
            return false;
        }

        if ( !doesSdcardHasEnufSpace( AVAILABLE_SPACE ) ) {
            return false;
        }

        return true;
    }

    private static boolean isSdCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes the current logcat output to a log file.
     */
    public void extractLogToFile() {
        String  fileName = DebugInfoHelper.generateFullpathLogFile("ERROR", System.currentTimeMillis(), false);
        File logFile = new File( fileName );
        FileWriter logWriter = null;
        InputStreamReader logInputStreamReader = null;

        Process process = null;

        int numRead = 0;
        char[] buffer = new char[10000];

        try {
            // The -d flag dumps the existing buffer and exits, so the read loop reaches end of
            // stream.
            process = Runtime.getRuntime().exec("logcat -d -v time");

            logInputStreamReader = new InputStreamReader(process.getInputStream());
            logWriter = new FileWriter( logFile );
            // An SDK-level header precedes the copied log lines.
            logWriter.write("Android version: " + Build.VERSION.SDK_INT + "\n" );

            while ( true ) {

                numRead = logInputStreamReader.read(buffer, 0, buffer.length);

                if (numRead == -1) {
                    break;
                }
                logWriter.write(buffer, 0, numRead);
            }

            logWriter.close();
            logInputStreamReader.close();

        } catch ( IOException e ) {

            // Each stream is closed in its own try, so a failure closing the writer still lets the
            // reader close. A partly written file stays on disk.
            try {
                if(null != logWriter) {
                    logWriter.close();
                }
            } catch(IOException ioException) {
            }

            try {
                if(null != logInputStreamReader) {
                    logInputStreamReader.close();
                }
            } catch( IOException ioException) {
            }
            return;
        } finally {
            // Runs on both the success and failure paths, releasing the error stream and ending
            // the logcat process.
            if (null != process) {
                FileUtils.closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }
    }
}
