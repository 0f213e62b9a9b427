/*
 * Shows a bottom sheet with camera and gallery rows and reports a tap through listener: true for
 * camera, false for gallery.
 */
package com.fennevan.mediapicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fennevan.imagepicker.R

class MediaPickerDialogFragment : BottomSheetDialogFragment() {
    /**
     * While this is null, taps do nothing; the sheet does not dismiss itself after a tap.
     */
    var listener : ((cameraCaptureOption : Boolean) -> Unit)? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media_selection_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cameraOptionView = view.findViewById<LinearLayout>(R.id.cameraOptionView)
        val galleryOptionView = view.findViewById<LinearLayout>(R.id.galleryOptionView)

        cameraOptionView.setOnClickListener {
            listener?.invoke(true)
        }

        galleryOptionView.setOnClickListener {
            listener?.invoke(false)
        }
    }
}
