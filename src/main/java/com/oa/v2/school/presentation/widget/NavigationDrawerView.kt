package com.oa.v2.school.presentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R

/**
 * The drawer's menu: one row (icon and title) per item, a tap handed to the delegate.
 */
class NavigationDrawerView : LinearLayout {

    interface Delegate {
        fun onClick(navigationItem: NavigationItem)

        /** True for the users who also get the SIS row (types 1 and 5). */
        fun hasSIS(): Boolean

        fun getList(): MutableList<NavigationItem>
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    init {
        orientation = VERTICAL
    }

    /**
     * Those users get the app's list, which adds the SIS row; the others get the delegate's.
     */
    fun setListener(delegate: Delegate) {
        removeAllViews()
        val items = if (delegate.hasSIS()) (context.applicationContext as AppDelegate).getNavList() else delegate.getList()
        val size = resources.getDimensionPixelSize(R.dimen.nav_icon_size)
        items.forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_navigation, this, false) as TextView
            row.text = item.title
            item.icon?.setBounds(0, 0, size, size)
            row.setCompoundDrawables(item.icon, null, null, null)
            row.setOnClickListener { delegate.onClick(item) }
            addView(row)
        }
    }
}
