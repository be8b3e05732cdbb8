package com.oa.v2.school.presentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A layout that follows a vertical drag; let go past a quarter of its height, it tells its
 * listener to close (up is the drag's direction), else it slides back.
 */
class SwipeableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnCloseListener {
        fun onClose(layout: SwipeableLayout, up: Boolean)
    }

    private var listener: OnCloseListener? = null
    private var startY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setListener(listener: OnCloseListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) startY = event.rawY
        return event.actionMasked == MotionEvent.ACTION_MOVE && abs(event.rawY - startY) > touchSlop
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dy = event.rawY - startY
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> translationY = dy
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (abs(dy) > height / 4) listener?.onClose(this, dy < 0) else animate().translationY(0f).start()
        }
        return true
    }
}
