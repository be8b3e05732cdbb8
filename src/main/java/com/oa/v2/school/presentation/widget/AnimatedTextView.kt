package com.oa.v2.school.presentation.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose new text fades in.
 */
class AnimatedTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setAnimatedText(text: String) {
        if (text == this.text.toString()) return
        alpha = 0f
        this.text = text
        animate().alpha(1f).setDuration(200).start()
    }

    /**
     * A countdown's next value: onStart runs as it fades in.
     */
    fun lapse(text: String, onStart: () -> Unit = {}) {
        onStart()
        setAnimatedText(text)
    }

    companion object {
        /** A countdown's tick, in seconds, and the seconds each tick takes off. */
        const val CIRCULAR_EASE = 1
        const val LINEAR_EASE = 1
    }
}
