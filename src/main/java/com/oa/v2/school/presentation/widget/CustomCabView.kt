package com.oa.v2.school.presentation.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

/**
 * A bar (e.g. a search field) shown in a container over the toolbar until finish(). The search
 * key of its text field hands the text to the callback's onFilter.
 */
class CustomCabView(private val activity: Activity, private val containerId: Int) {

    interface Callback {
        fun onCabCreated(cab: CustomCabView): Boolean
        fun onCabFinished(cab: CustomCabView): Boolean
        fun onFilter(filter: String)
    }

    private var layoutRes = 0
    private var callback: Callback? = null

    var view: View? = null
        private set

    var isShowing = false
        private set

    fun layout(layoutRes: Int): CustomCabView {
        this.layoutRes = layoutRes
        return this
    }

    /**
     * cx and cy are where the bar comes from, the view that opened it.
     */
    fun start(callback: Callback, cx: Int, cy: Int) {
        this.callback = callback
        val container = activity.findViewById<FrameLayout>(containerId)
        view = LayoutInflater.from(activity).inflate(layoutRes, container, false).also {
            it.pivotX = cx.toFloat()
            it.pivotY = cy.toFloat()
            it.scaleX = 0f
            container.addView(it)
            it.animate().scaleX(1f).start()
        }
        container.visibility = View.VISIBLE
        isShowing = true
        callback.onCabCreated(this)
        view?.searchField()?.setOnEditorActionListener { field, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) callback.onFilter(field.text.toString()) }
        }
    }

    fun finish() {
        if (!isShowing) return
        isShowing = false
        val container = activity.findViewById<FrameLayout>(containerId)
        container.removeView(view)
        container.visibility = View.GONE
        callback?.onCabFinished(this)
    }

    private fun View.searchField(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).searchField() } }
}
