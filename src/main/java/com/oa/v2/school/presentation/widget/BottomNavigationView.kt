/*
 * Extends TabLayout into a bottom bar in which each tab carries an inflated custom view holding an
 * icon and a badge image. Callers set the icons, selected icons and colour first and then call
 * build, which appends one tab per icon and reads the other arrays and the tint at that moment.
 * Later calls to select, setBagde and setChatCount work on these custom views by tab index.
 */
package com.oa.v2.school.presentation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.oa.v2.school.R
import com.oa.v2.school.common.fadeIn
import com.oa.v2.school.common.fadeOut
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.common.setDrawableSelector
import com.oa.v2.school.common.setImageViewTint

class BottomNavigationView : TabLayout{

    private var bottomNavIcons: Array<Int>? = null
    private var selectedIcons: Array<Int>? = null
    private var iconColor : Int? =  null

    private var listener: OnTabSelectedListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    fun setIcons(icons: Array<Int>) {
        this.bottomNavIcons = icons
    }

    fun setSelectedIcon(icons: Array<Int>) {
        this.selectedIcons = icons
    }

    fun setIconColor(color : Int) {
        this.iconColor = color
    }

    fun setListener(listener: OnTabSelectedListener) {
        this.listener = listener
        this.addOnTabSelectedListener(listener)
    }

    /**
     * Does nothing when no icons were set or the array is empty; otherwise selectedIcons must be
     * set and hold at least as many entries as icons, since it is unwrapped with !! and read at
     * the same position. Calling build twice appends a second set of tabs.
     */
    fun build() {
        bottomNavIcons?.let { icons ->
            if (icons.isEmpty()) return@let

            icons.size.let { counts ->
                for (i in 0 until counts) {
                    addTab(newTab())
                    getTabAt(tabCount - 1)?.let { it.customView =
                        getTabView(i, icons, selectedIcons!!) }
                }
            }
        }
    }

    //Visually mark as selected and it will use tab values.
    fun select(index: Int) {
        // Moves the indicator to the tab at once, then selects the tab so registered listeners
        // receive the selection.
        setScrollPosition(index, 0f, true)
        getTabAt(index)?.select()

    }

    fun setBagde(index: Int, count : Int) {
       val v = getTabAt(index)?.customView
        var tabBadge = v?.findViewById<ImageView>(R.id.tab_badge)
        val badgeDrawable =  MenuBadgeDrawable(context)
        // A positive count needs the tab to have a custom view with tab_badge, because the badge
        // is unwrapped with !!; it fades in only when hidden and shows the count as text. Zero or
        // negative counts fade it out.
        if (count > 0) {
            tabBadge!!.let { if (!it.isVisible) it.fadeIn() }
            badgeDrawable.setCount(count.toString())
            tabBadge.setImageDrawable(badgeDrawable)
        } else {
            tabBadge?.let { it.fadeOut() }
        }
    }

    /**
     * Works like setBagde but is fixed to the tab at index 1, is null-safe throughout, and fades
     * the badge in on every positive count even when it is already visible.
     */
    fun setChatCount(count: Int) {
        val v = getTabAt(1)?.customView
        var chatCount = v?.findViewById<ImageView>(R.id.tab_badge)
        val badgeDrawable =  MenuBadgeDrawable(context)
        if (count > 0) {
            chatCount?.fadeIn()
            badgeDrawable.setCount(count.toString())
            chatCount?.setImageDrawable(badgeDrawable)
        } else {
            chatCount?.fadeOut()
        }
    }

    private fun getTabView(position: Int, icons: Array<Int>, selectedIcon: Array<Int>): View {

        // Inflated without a parent; the icon is tinted with iconColor, or with the icon_chat
        // colour when none was set, and given a selector built from the normal and selected
        // drawables for this position.
        val v = LayoutInflater.from(context).inflate(R.layout.item_bottom_nav, null)
        var img = v.findViewById<ImageView>(com.oa.v2.wccqc.R.id.tab_icon)
        img.setImageViewTint(iconColor ?: ContextCompat.getColor(context, R.color.icon_chat))
        img.setImageDrawable(context.setDrawableSelector(icons.get(position), selectedIcon.get(position)))

        return v

    }

}
