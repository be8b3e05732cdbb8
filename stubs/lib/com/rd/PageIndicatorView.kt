// Stand-in for PageIndicatorView (com.rd.PageIndicatorView, not served): a row of dots, one per
// page, the current page's dot filled, following the ViewPager it is given.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val radius = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1565C0") }

    var count = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var selection = 0

    /**
     * Leaves count unchanged in this stub, unlike the library, which takes the page count from the
     * pager's adapter.
     */
    fun setViewPager(pager: ViewPager) {
        selection = pager.currentItem
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selection = position
                invalidate()
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * 4 * radius).toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val start = (width - count * 4 * radius) / 2 + 2 * radius
        for (i in 0 until count) {
            paint.style = if (i == selection) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(start + i * 4 * radius, height / 2f, radius - 1, paint)
        }
    }
}
