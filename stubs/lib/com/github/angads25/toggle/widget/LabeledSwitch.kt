// Stand-in for the toggle library's com.github.angads25.toggle.widget.LabeledSwitch (not served):
// an on/off switch that a tap flips, telling its listener; setOn only sets it. android:checked in
// a layout sets the first state.
package com.github.angads25.toggle.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LabeledSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnToggledListener {
        fun onSwitched(toggleableView: LabeledSwitch, isOn: Boolean)
    }

    private var on = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.checked)).run {
        getBoolean(0, false).also { recycle() }
    }
    private var listener: OnToggledListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var colorOn = Color.rgb(0x21, 0x96, 0xF3)
        set(value) { field = value; invalidate() }
    var colorBorder = Color.rgb(0x21, 0x96, 0xF3)
        set(value) { field = value; invalidate() }

    init {
        isClickable = true
    }

    fun isOn() = on

    fun setOn(on: Boolean) {
        this.on = on
        invalidate()
    }

    fun setOnToggledListener(listener: OnToggledListener) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        if (isEnabled) {
            setOn(!on)
            listener?.onSwitched(this, on)
        }
        return super.performClick()
    }

    /**
     * Draws no label text in this stub, only the track and the knob, unlike the library's
     * LabeledSwitch, which shows its on and off labels.
     */
    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = if (on) colorOn else Color.LTGRAY
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        paint.style = Paint.Style.STROKE
        paint.color = colorBorder
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawCircle(if (on) width - r else r, r, r * 0.8f, paint)
    }
}
