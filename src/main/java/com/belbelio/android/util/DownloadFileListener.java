/*
 * Reports a download's result: the non-null file on success, nothing on failure.
 */
package com.belbelio.android.util;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface DownloadFileListener {
    void success(@NotNull File file);
    void failure();
}
