/*
 * Backs the blocked-number list with a private copy of number strings. Each row shows the first
 * contact matching the number, or else the number itself, and has its own unblock button. update
 * swaps the whole list and redraws every row. Tapping a row's button asks the IM manager to
 * unblock that number; the list here is left as it is until update is called again.
 */
package com.belbelio.android.ui.block

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.android.R
import com.belbelio.android.util.Utility
import com.belbelio.android.widget.ZalteriaButton
import com.belbelio.android.widget.ZalteriaTextView
import com.belbelio.android.widget.drawable.ZalteriaColorButton
import com.zalteria.sdk.android.ZalteriaSDK

@StabilityInferred(parameters = 0)
class BlockedContactAdapter : RecyclerView.Adapter<BlockedContactAdapter.ItemViewHolder>() {

    private val list = ArrayList<String>()

    /**
     * Returns "+" only for strings longer than five characters made entirely of digits. For
     * example, "441234567890" gets "+", while "12345" (five characters) and "+4412" (not all
     * digits) get "".
     */
    private fun getPlusOrEmpty(plusOrEmpty: String): String {
        return if (plusOrEmpty.length > 5 && TextUtils.isDigitsOnly(plusOrEmpty)) {
            "+"
        } else {
            ""
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * The list is cleared first, so an empty input leaves no rows. notifyDataSetChanged then
     * redraws everything.
     */
    fun update(blockedContacts: List<String>) {
        list.clear()
        if (blockedContacts.isNotEmpty()) {
            list.addAll(blockedContacts)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int
    ) {

        val zalteriaColorButton = ZalteriaColorButton(holder.unblockButton.context)
        Utility.setBackground(holder.unblockButton, zalteriaColorButton.drawable)

        // The lookup always adds "+" before the stored number, and only the first match's display
        // name is used.
        val contactList =
            ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber("+${list[position]}")
        if (contactList != null && contactList.size > 0) {
            holder.title.text = contactList[0].displayName
        } else {
            holder.title.text = "${getPlusOrEmpty(list[position])}${list[position]}"
        }

        // The number is looked up from the holder's position at click time. NO_POSITION (-1) makes
        // getOrNull return null, so the tap is ignored.
        holder.unblockButton.setOnClickListener {
            val number = list.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
            ZalteriaSDK.getIMManager().unblockUserPhoneNumber(number)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.blocked_contact_list_row, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Using the position as the view type gives every row its own type, so holders are never
     * reused across positions.
     */
    override fun getItemViewType(position: Int): Int = position

    @StabilityInferred(parameters = 0)
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: ZalteriaTextView = itemView.findViewById(R.id.title)
        var unblockButton: ZalteriaButton = itemView.findViewById(R.id.unblock_btn)
    }
}
