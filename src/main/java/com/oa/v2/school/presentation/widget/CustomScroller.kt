package com.oa.v2.school.presentation.widget

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A pager scroller that turns every page in the same, slower time, whatever the distance.
 */
class CustomScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, DURATION)
    }

    companion object {
        private const val DURATION = 600
    }
}
