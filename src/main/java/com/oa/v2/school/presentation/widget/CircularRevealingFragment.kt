package com.oa.v2.school.presentation.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import com.oa.v2.school.presentation.common.BaseFragment
import kotlin.math.hypot

/**
 * A screen that opens as a circle growing from the point (getCX, getCY), e.g. the button that
 * opened it. Its view is the layout getRootLayout names.
 */
abstract class CircularRevealingFragment : BaseFragment() {

    abstract fun getRootLayout(): Int

    abstract fun getCX(): Int

    abstract fun getCY(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getRootLayout(), container, false)
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                val radius = hypot(v.width.toFloat(), v.height.toFloat())
                ViewAnimationUtils.createCircularReveal(v, getCX(), getCY(), 0f, radius).setDuration(300).start()
            }
        })
        return view
    }
}
