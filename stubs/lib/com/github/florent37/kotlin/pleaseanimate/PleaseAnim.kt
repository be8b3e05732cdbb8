// Stand-in for kotlin-pleaseanimate (com.github.florent37:kotlinpleaseanimate), which no Maven
// repository serves: the please { animate(view) toBe { ... } } DSL with the expectations the app
// uses, run with each view's ViewPropertyAnimator.
package com.github.florent37.kotlin.pleaseanimate

import android.animation.TimeInterpolator
import android.view.View
import android.view.animation.LinearInterpolator

fun please(duration: Long = 300L, interpolator: TimeInterpolator = LinearInterpolator(), block: PleaseAnim.() -> Unit): PleaseAnim =
        PleaseAnim(duration, interpolator).apply(block)

/**
 * The views and the state each should end in. start() animates them all together over duration;
 * now() puts them in that state at once. The start action runs before the views move, the end
 * action once every view has arrived.
 */
class PleaseAnim internal constructor(private val duration: Long, private val interpolator: TimeInterpolator) {

    private val expectations = mutableListOf<Expectations>()
    private var startAction: (() -> Unit)? = null
    private var endAction: (() -> Unit)? = null

    fun animate(view: View): ViewToAnimate = ViewToAnimate(this, view)

    internal fun add(expectation: Expectations) {
        expectations.add(expectation)
    }

    fun withStartAction(action: () -> Unit): PleaseAnim = apply { startAction = action }

    fun withEndAction(action: () -> Unit): PleaseAnim = apply { endAction = action }

    fun start(): PleaseAnim {
        startAction?.invoke()
        if (expectations.isEmpty()) {
            endAction?.invoke()
            return this
        }
        var running = expectations.size
        expectations.forEach { expectation ->
            expectation.onStart()
            val animator = expectation.view.animate()
                    .setDuration(duration)
                    .setInterpolator(interpolator)
            expectation.applyTo(animator)
            animator.withEndAction {
                expectation.onEnd()
                running--
                if (running == 0) endAction?.invoke()
            }
            animator.start()
        }
        return this
    }

    fun now(): PleaseAnim {
        startAction?.invoke()
        expectations.forEach {
            it.view.animate().cancel()
            it.onStart()
            it.applyNow()
            it.onEnd()
        }
        endAction?.invoke()
        return this
    }
}

class ViewToAnimate internal constructor(private val anim: PleaseAnim, private val view: View) {

    infix fun toBe(block: Expectations.() -> Unit): PleaseAnim {
        anim.add(Expectations(view).apply(block))
        return anim
    }
}
