/*
 * Binds a list of files to checkbox rows and tracks which files the user has picked. items holds
 * the rows, set through setData, and selectedItems holds the chosen files. Row taps, selectAll and
 * unSelectAll change the selection, and each of them calls listener.onItemClicked so the host can
 * refresh. Each row's check state is derived from selectedItems every time it binds.
 */
package com.belbelio.android.ui.logs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.android.R
import com.belbelio.android.widget.ZalteriaTextView
import com.belbelio.android.widget.drawable.ZalteriaCheckBoxBG
import java.io.File

class LogAdapter : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

    var items = arrayListOf<File>()
    var selectedItems = ArrayList<File>()
    var listener: LogItemClickListener? = null

    override fun getItemCount() = items.size

    /**
     * True only when the list is non-empty and every item is selected, judged by comparing the two
     * sizes.
     */
    fun isFull(): Boolean {
        return items.isNotEmpty() && selectedItems.size == items.size
    }

    fun selectAll() {
        // Adds only files not already present, so selectedItems gets no duplicates.
        selectedItems.addAll(items.filter { !selectedItems.contains(it) })
        notifyDataSetChanged()
        listener?.onItemClicked()
    }

    /**
     * A null list just empties the adapter; selectedItems is left unchanged.
     */
    fun setData(arrayList: List<File>?) {
        items.clear()
        if (arrayList != null) {
            items.addAll(arrayList)
        }
        notifyDataSetChanged()
    }

    fun unSelectAll() {
        selectedItems.clear()
        notifyDataSetChanged()
        listener?.onItemClicked()
    }

    override fun onBindViewHolder(holder: LogViewHolder, i: Int) {
        val item = items[i]
        holder.title.text = item.name
        val zalteriaCheckBoxBG = ZalteriaCheckBoxBG(holder.itemView.context)
        holder.switchView.setButtonDrawable(zalteriaCheckBoxBG.drawable)
        holder.switchView.isChecked = selectedItems.contains(item)
        holder.itemView.setOnClickListener {
            // Flips the checkbox by hand and toggles the file's membership in selectedItems to
            // match.
            holder.switchView.isChecked = !holder.switchView.isChecked
            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            } else {
                selectedItems.add(item)
            }
            listener?.onItemClicked()
        }
        holder.switchView.setOnTouchListener(null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LogViewHolder {
        return LogViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_log_item, parent, false))
    }

    class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: ZalteriaTextView = itemView.findViewById(R.id.title)
        var switchView: CheckBox = itemView.findViewById(R.id.switchView)

    }

}
