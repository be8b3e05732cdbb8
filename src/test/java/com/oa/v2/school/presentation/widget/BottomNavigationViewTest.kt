/*
 * Tests how BottomNavigationView builds its tabs and shows badges under Robolectric. Each test
 * sets the normal and selected icon arrays, calls build(), then finds views by id inside each
 * tab's custom view. Every badge change is followed by settle(), so the main looper's queued work
 * runs before the visibility is checked.
 */
package com.oa.v2.school.presentation.widget

import android.os.Looper
import android.view.View
import android.view.ContextThemeWrapper
import android.widget.ImageView
import com.oa.v2.school.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomNavigationViewTest {

    /**
     * Wrapped in AppTheme so the tab layouts inflate with the app's theme, not the bare
     * application's.
     */
    private val nav = BottomNavigationView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    /**
     * The !! operators throw if the tab or its custom view is missing, which fails the test.
     */
    private fun badge(index: Int) = nav.getTabAt(index)!!.customView!!.findViewById<ImageView>(R.id.tab_badge)

    /**
     * Runs main-looper tasks that fall due within one second of Robolectric's clock.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun buildsOneTabPerIconFromItsLayout() {
        nav.setIcons(arrayOf(android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_send))
        nav.setSelectedIcon(arrayOf(android.R.drawable.ic_input_add, android.R.drawable.ic_menu_share))
        nav.build()

        assertEquals(2, nav.tabCount)
        val icon = nav.getTabAt(1)!!.customView!!.findViewById<ImageView>(R.id.tab_icon)
        assertNotNull(icon.drawable)
        // Accepts either GONE or INVISIBLE for a freshly built tab.
        assertTrue(badge(1).visibility != View.VISIBLE)
    }

    @Test
    fun showsAndHidesTheBadge() {
        nav.setIcons(arrayOf(android.R.drawable.ic_menu_add))
        nav.setSelectedIcon(arrayOf(android.R.drawable.ic_input_add))
        nav.build()

        nav.setBagde(0, 3)
        settle()
        assertEquals(View.VISIBLE, badge(0).visibility)
        assertTrue(badge(0).drawable is MenuBadgeDrawable)

        // A count of 0 must leave the badge GONE, not just INVISIBLE.
        nav.setBagde(0, 0)
        settle()
        assertEquals(View.GONE, badge(0).visibility)
    }
}
