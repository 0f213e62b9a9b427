/*
 * Displays the phone numbers the IM manager reports as blocked and lets the user unblock them.
 * Either the empty text or the list plus the unblock-all button is shown, never both.
 * onViewCreated binds the views, asks the manager to refresh its block list, then renders whatever
 * it currently holds. While resumed, the fragment is a block-state listener, and both callbacks
 * redraw through updateList on the UI thread. Row buttons unblock through the adapter; the redraw
 * then comes from the listener callback.
 */
package com.belbelio.android.ui.block

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.android.R
import com.belbelio.android.ui.fragments.BaseFragment
import com.belbelio.android.util.Utility
import com.belbelio.android.widget.ZalteriaButton
import com.belbelio.android.widget.ZalteriaTextView
import com.belbelio.android.widget.drawable.ZalteriaColorButton
import com.zalteria.sdk.android.ZKIMManager
import com.zalteria.sdk.android.ZalteriaSDK

@StabilityInferred(parameters = 0)
class BlockContactListFragment : BaseFragment(), ZKIMManager.ZKBlockStateChangeListener {

    private val adapter = BlockedContactAdapter()

    private var button: ZalteriaButton? = null

    private var recyclerView: RecyclerView? = null
    private var emptyView: ZalteriaTextView? = null

    /**
     * A null or empty result hides the list and the unblock-all button, leaving only the empty
     * text. Otherwise the numbers are handed to the adapter, which replaces its rows wholesale.
     */
    private fun updateList() {
        val blockedPhoneNumbers = ZalteriaSDK.getIMManager().blockedPhoneNumbers
        if (blockedPhoneNumbers == null || blockedPhoneNumbers.size == 0) {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            button?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            button?.visibility = View.VISIBLE
            adapter.update(ZalteriaSDK.getIMManager().blockedPhoneNumbers)
        }
    }

    /**
     * The callback only redraws; it ignores which number changed. It hops to the UI thread because
     * updateList touches views. When the fragment has no activity, the update is skipped.
     */
    override fun blockStatusChanged(
        phoneNumber: String?,
        blocked: Boolean
    ) {
        mActivity?.let { activity ->
            activity.runOnUiThread {
                updateList()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blocked_contact_list, container, false)
    }

    /**
     * Changes made while paused are not delivered, because the listener is attached only between
     * onResume and onPause.
     */
    override fun onPause() {
        super.onPause()
        ZalteriaSDK.getIMManager().unregisterBlockStateListener(this)
    }

    override fun onResume() {
        super.onResume()
        ZalteriaSDK.getIMManager().registerBlockStateListener(this)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        button = view.findViewById(R.id.button)
        recyclerView = view.findViewById(R.id.recyclerView)
        emptyView = view.findViewById(R.id.empty_text)

        // The button's background comes from a ZalteriaColorButton drawable built for this
        // context.
        val zalteriaColorButton = ZalteriaColorButton(view.context)
        Utility.setBackground(button, zalteriaColorButton.drawable)

        // The list is redrawn right after the unblock-all call. The unblockedAllNumbers callback
        // may redraw it again later.
        button?.setOnClickListener {
            ZalteriaSDK.getIMManager().unblockAll()
            updateList()
        }

        recyclerView?.layoutManager = LinearLayoutManager(mActivity)
        recyclerView?.adapter = adapter

        // The refresh is requested before the first render, so the list drawn below shows the
        // manager's current contents; later changes arrive through the listener.
        ZalteriaSDK.getIMManager().updateBlockList()

        updateList()
    }

    override fun unblockedAllNumbers() {
        mActivity?.let { activity ->
            activity.runOnUiThread {
                updateList()
            }
        }
    }
}
