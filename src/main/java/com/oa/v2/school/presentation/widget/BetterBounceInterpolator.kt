package com.oa.v2.school.presentation.widget

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

/**
 * Reaches the end value, then bounces back from it the given number of times, each bounce lower
 * than the one before. energy sets how fast the bounces die out.
 */
class BetterBounceInterpolator(private val bounces: Int = 3, private val energy: Double = 2.0) : Interpolator {

    // 1 - |cos| starts at 0 and touches 1 at t = (k + 0.5) / (bounces + 0.5) for k = 0..bounces, the
    // last touch at t = 1. The (1 - t)^energy envelope makes each dip smaller.
    override fun getInterpolation(input: Float): Float {
        val t = input.toDouble()
        return (1.0 - abs(cos(PI * (bounces + 0.5) * t)) * (1.0 - t).pow(energy)).toFloat()
    }
}
