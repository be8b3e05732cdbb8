package com.oa.v2.school.presentation.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for a horizontal strip: space between items, padLeft before the first, padRight after
 * the last and padBottom under each (all in pixels).
 */
class SpacingItemDecoration(private val space: Int, private val padLeft: Int, private val padRight: Int,
                            private val padBottom: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) padLeft else space
        outRect.right = if (position == state.itemCount - 1) padRight else 0
        outRect.bottom = padBottom
    }
}

/**
 * space pixels between the rows of a vertical list.
 */
class VerticalSpacingDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = space
    }
}
