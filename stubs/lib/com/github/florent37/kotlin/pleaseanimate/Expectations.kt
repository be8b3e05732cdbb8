// Stand-in for kotlin-pleaseanimate (com.github.florent37:kotlinpleaseanimate): the toBe { ... }
// expectations the app uses. Off-screen positions are measured when the animation runs. A view
// animated towards a visible alpha is made VISIBLE when it starts, and invisible() leaves it
// INVISIBLE when it ends, so callers can check the view's visibility afterwards.
package com.github.florent37.kotlin.pleaseanimate

import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator

class Expectations internal constructor(internal val view: View) {

    private var scaleX: Float? = null
    private var scaleY: Float? = null
    private var alpha: Float? = null
    private var translationX: (() -> Float)? = null
    private var translationY: (() -> Float)? = null

    fun scale(x: Float, y: Float) {
        scaleX = x
        scaleY = y
    }

    fun alpha(alpha: Float) {
        this.alpha = alpha
    }

    private var hideAtEnd = false

    fun visible() {
        alpha(1f)
        hideAtEnd = false
    }

    fun invisible() {
        alpha(0f)
        hideAtEnd = true
    }

    fun originalPosition() {
        translationX = { 0f }
        translationY = { 0f }
    }

    /**
     * Moves the view just past the given edge of its parent.
     */
    fun outOfScreen(gravity: Int) {
        val parentWidth = { ((view.parent as? View) ?: view.rootView).width.toFloat() }
        val parentHeight = { ((view.parent as? View) ?: view.rootView).height.toFloat() }
        when (gravity) {
            Gravity.LEFT, Gravity.START -> translationX = { -view.right.toFloat() }
            Gravity.RIGHT, Gravity.END -> translationX = { parentWidth() - view.left }
            Gravity.TOP -> translationY = { -view.bottom.toFloat() }
            Gravity.BOTTOM -> translationY = { parentHeight() - view.top }
        }
    }

    internal fun onStart() {
        if ((alpha ?: 0f) > 0f) view.visibility = View.VISIBLE
    }

    internal fun onEnd() {
        if (hideAtEnd) view.visibility = View.INVISIBLE
    }

    internal fun applyTo(animator: ViewPropertyAnimator) {
        scaleX?.let { animator.scaleX(it) }
        scaleY?.let { animator.scaleY(it) }
        alpha?.let { animator.alpha(it) }
        translationX?.let { animator.translationX(it()) }
        translationY?.let { animator.translationY(it()) }
    }

    internal fun applyNow() {
        scaleX?.let { view.scaleX = it }
        scaleY?.let { view.scaleY = it }
        alpha?.let { view.alpha = it }
        translationX?.let { view.translationX = it() }
        translationY?.let { view.translationY = it() }
    }
}
