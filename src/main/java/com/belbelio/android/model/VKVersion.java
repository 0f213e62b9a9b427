package com.belbelio.android.model;

import android.text.TextUtils;

/**
 * A dotted version name such as "3.10.2". Parts compare as numbers, so "3.10" is newer than
 * "3.9", and missing trailing parts count as 0, so "3.1" equals "3.1.0". A name that is null,
 * empty or holds anything but digits separated by single dots is not valid.
 */
public class VKVersion implements Comparable<VKVersion> {

    private final String mVersionName;
    private final int[] mParts;

    public VKVersion(String versionName) {
        mVersionName = versionName;
        mParts = parse(versionName);
    }

    /**
     * Returns null when the name is not a plain dotted number.
     */
    private static int[] parse(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return null;
        }
        String trimmed = versionName.trim();
        if (!trimmed.matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] items = trimmed.split("\\.");
        int[] parts = new int[items.length];
        try {
            for (int i = 0; i < items.length; i++) {
                parts[i] = Integer.parseInt(items[i]);
            }
        } catch (NumberFormatException e) {
            // a part too large for an int
            return null;
        }
        return parts;
    }

    public boolean isValid() {
        return mParts != null;
    }

    /**
     * Compares part by part. Both versions must be valid; an invalid version sorts before a valid
     * one and two invalid versions are equal.
     */
    @Override
    public int compareTo(VKVersion other) {
        if (other == null || other.mParts == null) {
            return mParts == null ? 0 : 1;
        }
        if (mParts == null) {
            return -1;
        }
        int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < mParts.length ? mParts[i] : 0;
            int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return String.valueOf(mVersionName);
    }
}
