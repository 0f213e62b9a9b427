/*
 * A bottom sheet for choosing where call audio goes: speaker, phone or Bluetooth. onAttach reads
 * the starting choice from the arguments. onViewCreated ticks that choice and wires up the three
 * rows. Tapping a row moves the tick, reports the choice through actionListener and dismisses the
 * sheet. When a Bluetooth device is connected, its name replaces the Bluetooth label.
 */
package com.belbelio.android.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.belbelio.android.R
import com.belbelio.android.util.ZalteriaAudioManager

@StabilityInferred(parameters = 0)
class AudioSelectionDialogFragment : BottomSheetDialogFragment() {
    /**
     * This is set by the caller. If it is null, a tap only moves the tick and dismisses.
     */
    var actionListener: ((newState: SelectedAudioState) -> Unit)? = null
    /**
     * Phone is used when no arguments were supplied.
     */
    private var currentSelection: SelectedAudioState = SelectedAudioState.Phone

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_audio_status_update_dialog, null)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        updateSelectedIcon(view, currentSelection)

        // Each row follows the same order: move the tick, notify the listener, then dismiss.
        view.findViewById<LinearLayout>(R.id.speaker_layout).setOnClickListener {
            updateSelectedIcon(view, SelectedAudioState.Speaker)
            actionListener?.invoke(SelectedAudioState.Speaker)
            dismiss()
        }

        view.findViewById<LinearLayout>(R.id.phone_layout).setOnClickListener {
            updateSelectedIcon(view, SelectedAudioState.Phone)
            actionListener?.invoke(SelectedAudioState.Phone)
            dismiss()
        }

        view.findViewById<LinearLayout>(R.id.bluetooth_layout).setOnClickListener {
            updateSelectedIcon(view, SelectedAudioState.BT)
            actionListener?.invoke(SelectedAudioState.BT)
            dismiss()
        }

        // A null device name leaves the Bluetooth label as the layout defines it.
        ZalteriaAudioManager.getInstance().connectedDeviceName()
            ?.let { connectedDeviceName ->
                view.findViewById<TextView>(R.id.bluetooth).text = connectedDeviceName
            }
    }

    /**
     * Puts the tick drawable in the end (right) slot of the matching row and passes 0 to clear it
     * from the other two. For example, BT clears speaker and phone and ticks bluetooth.
     */
    private fun updateSelectedIcon(
        view: View,
        state: SelectedAudioState
    ) {
        view.findViewById<TextView>(R.id.speaker)
            .setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (state == SelectedAudioState.Speaker) R.drawable.tick
                else 0,
                0
            )
        view.findViewById<TextView>(R.id.phone)
            .setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (state == SelectedAudioState.Phone) R.drawable.tick
                else 0,
                0
            )
        view.findViewById<TextView>(R.id.bluetooth).setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (state == SelectedAudioState.BT) R.drawable.tick
            else 0,
            0
        )
    }

    /**
     * Runs before onViewCreated, so the stored choice is ready for the first tick. The "item" int
     * indexes the enum's declared constants and must be a valid ordinal. For example, 0 picks the
     * first constant, and a missing key falls back to Phone's ordinal.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let { bundle ->
            currentSelection = SelectedAudioState.values()[bundle.getInt(
                "item",
                SelectedAudioState.Phone.ordinal
            )]
        }
    }
}
