/*
 * Draws a pinned header over the top of a RecyclerView list, and lets the next header push it off
 * as that header scrolls in. On each onDrawOver pass it asks the listener for the header of the
 * first visible item, then inflates and binds that header fresh. fixLayoutSize then measures it,
 * lays it out at the top and stores its height. getChildInContact finds the visible child that
 * crosses the header's bottom edge: if that child is a header, moveHeader draws the pinned header
 * shifted up, otherwise drawHeader draws it in place. fixLayoutSize must set mHeaderHeight before
 * getChildInContact reads it.
 */
package com.belbelio.android.ui.helper

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class StickyItemDecoration(var listener: StickyHeaderInterface) :
        RecyclerView.ItemDecoration() {

    /**
     * Measured height of the last pinned header; it is null until the first fixLayoutSize call and
     * is read with !! in getChildInContact.
     */
    private var mHeaderHeight: Int? = null

    private fun drawHeader(c: Canvas, header: View) {
        c.save()
        c.translate(0f, 0f)
        header.draw(c)
        c.restore()
    }

    /**
     * Measures the detached header as a child of the parent: exact parent width minus horizontal
     * padding, and a free height so the header wraps its content. It then places the header at the
     * origin so draw() has bounds.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {

        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

        view.measure(childWidthSpec, childHeightSpec)
        mHeaderHeight = view.measuredHeight
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * Returns the first child, in child order, whose top is at or above contactPoint and whose
     * bottom (possibly widened) is below it, or null when no child crosses it.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int, currentHeaderPos: Int): View? {
        val childCount = parent.childCount
        var result: View? = null
        for (i in 0 until childCount) {
            var heightTolerance = 0
            val child = parent.getChildAt(i)

            //measure height tolerance with child if child is another header
            if (currentHeaderPos != parent.getChildAdapterPosition(child)) {
                val isChildHeader = listener.isHeader(parent.getChildAdapterPosition(child))
                if (isChildHeader) {
                    // Treats a shorter header as if it were as tall as the pinned one, e.g. pinned
                    // 48 and child header 40 give 8, so a child header with top 5 and bottom 45
                    // counts as 53 and is caught by contactPoint 48.
                    heightTolerance = mHeaderHeight!! - child.height
                }
            }

            //add heightTolerance if child top be in display area
            val childBottomPosition = if (child.top > 0) {
                child.bottom + heightTolerance
            } else {
                child.bottom
            }

            if (childBottomPosition > contactPoint) {
                if (child.top <= contactPoint) {
                    // This child overlaps the contactPoint
                    result = child
                    break
                }
            }
        }
        return result
    }

    /**
     * Inflates a new, unattached header view on every call and has the listener fill it for
     * headerPosition.
     */
    private fun getHeaderViewForItem(headerPosition: Int, parent: RecyclerView): View {
        val layoutResId = listener.getHeaderLayout(headerPosition)
        val header = LayoutInflater.from(parent.context)
                .inflate(layoutResId, parent, false)
        listener.bindHeaderData(header, headerPosition)
        return header
    }

    /**
     * Draws currentHeader shifted so its bottom meets nextHeader's top, e.g. next top 30 and
     * height 48 give -18, pushing it partly off the top.
     */
    private fun moveHeader(c: Canvas, currentHeader: View, nextHeader: View) {
        c.save()
        c.translate(0f, (nextHeader.top - currentHeader.height).toFloat())
        currentHeader.draw(c)
        c.restore()
    }


    /**
     * Runs after the items are drawn, so the header paints over them.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val topChildPosition = 0
        // An empty list has no child at index 0 and draws nothing.
        val topChild = parent.getChildAt(topChildPosition) ?: return
        val topChildAdapterPosition = parent.getChildAdapterPosition(topChild)
        if (topChildAdapterPosition == RecyclerView.NO_POSITION) {
            return
        }

        // A result of -1 is treated as no header for this item.
        val currentHeaderPos = listener.getHeaderPositionForItem(topChildAdapterPosition)

        if (currentHeaderPos == -1) {
            c.save()
            c.translate(0f, (0).toFloat())
            c.restore()
            return
        }

        val currentHeader = getHeaderViewForItem(currentHeaderPos, parent)
        fixLayoutSize(parent, currentHeader)
        // With the header laid out at y=0, its bottom equals its measured height.
        val contactPoint = currentHeader.bottom
        val childInContact = getChildInContact(parent, contactPoint, currentHeaderPos)


        if (childInContact != null) {
            val nextChildPosition = parent.getChildAdapterPosition(childInContact)
            if (listener.isHeader(nextChildPosition)) {
                moveHeader(c, currentHeader, childInContact)
                return
            }
        }

        drawHeader(c, currentHeader)
    }
}
