/*
 * Callbacks for a pick's outcome: received URIs with or without a bitmap, no access, or a failed
 * receive.
 */
package com.fennevan.mediapicker;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MediaPickerListener {
    void onFileReceived(@NotNull List<? extends Uri> uris);

    void onFileReceived(@NotNull List<? extends Uri> uris, @NotNull Bitmap bitmap);

    void noAccess();

    void onFileReceivedFailed();
}
