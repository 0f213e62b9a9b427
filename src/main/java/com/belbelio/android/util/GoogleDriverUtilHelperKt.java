/*
 * Holds the OAuth scope string requested for Google Drive file access.
 */
package com.belbelio.android.util;

import org.jetbrains.annotations.NotNull;

public final class GoogleDriverUtilHelperKt {

    @NotNull
    public static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
}
