/*
 * Gives Java callers a static getImage that calls getMedia with -1, -1.
 */
package com.fennevan.mediapicker

import androidx.fragment.app.FragmentActivity

object MediaPicker {
    @JvmStatic
    fun getImage(activity: FragmentActivity, listener: MediaPickerListener) {
        getMedia(activity, listener, -1, -1)
    }
}
