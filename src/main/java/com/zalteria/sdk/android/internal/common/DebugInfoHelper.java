/*
 * Keeps the current SDK and SIP log file paths in volatile static fields and builds timestamped
 * paths for new log files. The setters ignore null, and the getters return the empty string until
 * a path is set. generateFullpathLogFile creates the ZKFileStorage log folder if needed and
 * returns "" when the prefix is empty or the folder cannot be made. The private lookup accepts a
 * matching file only if the time in its name is under two days old.
 */
package com.zalteria.sdk.android.internal.common;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DebugInfoHelper {
	private static volatile String mSdkLogFileFullpath = "";
	private static volatile String mSipLogFileFullpath = "";

	public static void setSdkLogFile(String filelog) {
		if (filelog == null) {
			return;
		}

		mSdkLogFileFullpath = filelog;
	}

	public static void setSipLogFile(String filelog) {
		if (filelog == null) {
			return;
		}

		mSipLogFileFullpath = filelog;
	}

	public static String getSdkLogFile() {
		return mSdkLogFileFullpath;
	}

	public static String getSipLogFile() {
		return mSipLogFileFullpath;
	}

	public static String generateFullpathLogFile(String filePrefix,
			long timestamp, boolean nativeLog) {
		if (TextUtils.isEmpty(filePrefix)) {
			return "";
		}

		if (timestamp < 0) {
			timestamp = System.currentTimeMillis();
		}

		File folder = null;

		// create new log file with given name
		folder = new File(ZKFileStorage.getUI_Part_LogStorageFolder());
		if (folder.isDirectory() == false && folder.mkdirs() == false) {
			return "";
		}

		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss_SSS",
				Locale.US);

		return folder.getAbsolutePath() + File.separator + filePrefix + "-"
				+ sdf.format(new Date(timestamp)) + ".log";
	}

	private static String isLastTwoDaysFileExits(String sLogRoot,
			String filePrefix, boolean isNativePart) {
		File folder = new File(sLogRoot);
		if (folder.isDirectory() == false) {
			return null;
		}

		File[] fList = folder.listFiles();
		if (fList == null || fList.length == 0) {
			return null;
		}

		// descending order
		Arrays.sort(fList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.valueOf(f2.lastModified()).compareTo(
						f1.lastModified());
			}
		});

		// Find the last matching log file in the sorted list
		File file = null;
		// Matching names must start with native- or java-, then the prefix and a dash; this whole
		// string is later stripped from the name before parsing.
		filePrefix = (isNativePart ? "native-" : "java-") + filePrefix + "-";
		// The loop never stops early, so after the newest-first sort it ends holding the matching
		// file with the oldest modification time.
		for (int i = 0; i < fList.length; i++) {
			if (fList[i] != null && fList[i].getName().startsWith(filePrefix)) {
				file = fList[i];
			}
		}

		if (file == null) {
			return null;
		}
		// use it only if the time in its name is less than two days old
		long lastDate = convertDateIntoLongValue(file.getName().replace(
				filePrefix, "").replace(".log", ""));
		long nowDate = System.currentTimeMillis();
		// The window is 172,800,000 ms; a name that fails to parse gives 0, which is far outside
		// it, so null is returned.
		if (nowDate - lastDate < 2 * 24 * 60 * 60 * 1000l) {
			return file.getAbsolutePath();
		}

		return null;
	}

	private static long convertDateIntoLongValue(String dateValue) {
		long lDate = 0;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss_SSS", Locale.US);
			Date d = dateFormat.parse(dateValue);
			lDate = d.getTime();
		} catch (ParseException e) {
			// return 0 if cannot parse this value into time
		}

		return lDate;
	}
}
