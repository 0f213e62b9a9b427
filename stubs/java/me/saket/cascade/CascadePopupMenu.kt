/*
 * Stand-in for the cascade library's CascadePopupMenu (me.saket.cascade), which no registry serves here.
 * Written for this project from MenuHelper.kt's calls only: a Menu to fill, a Styler for the rows,
 * and show(), which opens a popup under the anchor whose rows run the items' click listeners.
 */
package me.saket.cascade

import android.content.Context
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder

class CascadePopupMenu(
    private val context: Context,
    private val anchor: View,
    private val styler: Styler = Styler()
) {
    /** The items to show; MenuHelper adds them before show(). */
    val menu: Menu = MenuBuilder(context)

    private var popup: PopupWindow? = null

    /** Styles the header (when the menu has a title) and each item row. */
    class Styler(
        val menuTitle: (HeaderViewHolder) -> Unit = {},
        val menuItem: (MenuItemViewHolder) -> Unit = {}
    )

    class HeaderViewHolder(val titleView: TextView)

    class MenuItemViewHolder(val titleView: TextView)

    /** Shows the visible items under the anchor; a tap runs that item's action and closes the popup. */
    fun show() {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(0xFFFFFFFF.toInt())
        val builder = menu as MenuBuilder
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!item.isVisible) continue
            val row = TextView(context)
            row.text = item.title
            row.textSize = 16f
            row.setPadding(padding, padding / 2, padding, padding / 2)
            row.isEnabled = item.isEnabled
            row.setOnClickListener {
                popup?.dismiss()
                builder.performItemAction(item, 0)
            }
            styler.menuItem(MenuItemViewHolder(row))
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).also {
            it.showAsDropDown(anchor)
        }
    }
}
