/*
 * A bottom sheet that offers a camera option and a gallery option and reports the tapped choice
 * through a callback. onCreateView inflates the layout, then onViewCreated wires each option row
 * to the listener. The caller should set the listener before the sheet is shown. The sheet is not
 * dismissed by these taps.
 */
package com.fennevan.mediapicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fennevan.imagepicker.R

class CameraPickerDialogFragment : BottomSheetDialogFragment() {

    /**
     * Receives true for the camera row and false for the gallery row; while it is null, taps are
     * ignored.
     */
    var listener: ((isCamera: Boolean) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera_selection_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both ids must resolve to LinearLayouts in the inflated layout, or setting the click
        // listeners below fails.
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
