// Stand-in for ReadMoreOption (com.github.devendroid:ReadMoreOption), which no Maven repository
// serves: text longer than textLength characters is cut there and followed by a clickable "more"
// label; clicking it shows the whole text with a clickable "less" label that cuts it again.
package com.devs.readmoreoption

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

class ReadMoreOption private constructor(builder: Builder) {

    private val textLength = builder.textLength
    private val moreLabel = builder.moreLabel
    private val lessLabel = builder.lessLabel
    private val moreLabelColor = builder.moreLabelColor
    private val lessLabelColor = builder.lessLabelColor
    private val labelUnderLine = builder.labelUnderLine

    fun addReadMoreTo(textView: TextView, text: CharSequence?) {
        if (text == null || text.length <= textLength) {
            textView.text = text
            return
        }
        collapse(textView, text)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun collapse(textView: TextView, text: CharSequence) {
        val shown = SpannableStringBuilder(text.subSequence(0, textLength)).append("... ")
        appendLabel(shown, moreLabel, moreLabelColor) { expand(textView, text) }
        textView.text = shown
    }

    private fun expand(textView: TextView, text: CharSequence) {
        val shown = SpannableStringBuilder(text).append(" ")
        appendLabel(shown, lessLabel, lessLabelColor) { collapse(textView, text) }
        textView.text = shown
    }

    private fun appendLabel(text: SpannableStringBuilder, label: String, color: Int, onClick: () -> Unit) {
        val start = text.length
        text.append(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = labelUnderLine
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class Builder(@Suppress("unused") private val context: Context) {
        internal var textLength = 100
        internal var moreLabel = "read more"
        internal var lessLabel = "read less"
        internal var moreLabelColor = Color.BLUE
        internal var lessLabelColor = Color.BLUE
        internal var labelUnderLine = false

        fun textLength(length: Int) = apply { textLength = length }
        fun moreLabel(label: String) = apply { moreLabel = label }
        fun lessLabel(label: String) = apply { lessLabel = label }
        fun moreLabelColor(color: Int) = apply { moreLabelColor = color }
        fun lessLabelColor(color: Int) = apply { lessLabelColor = color }
        fun labelUnderLine(underline: Boolean) = apply { labelUnderLine = underline }
        fun build() = ReadMoreOption(this)
    }
}
