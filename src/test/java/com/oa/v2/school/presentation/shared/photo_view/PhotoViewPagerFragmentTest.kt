/*
 * Opens PhotoViewPagerFragment through MainActivity's navigator with two photo URLs and start
 * index 1. It checks that the pager lands on that page and the app bar hides, then taps the
 * resumed page and expects the fragment removed and the app bar shown again.
 */
package com.oa.v2.school.presentation.shared.photo_view

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoViewPagerFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun thePhotosOpenAtTheTappedOneAndATapClosesThem() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
        logIn(app, "2024-0001", "student123")
        // Signing out, binding MQTT and logging in come first, so MainActivity starts signed in.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val photos = arrayListOf("http://127.0.0.1:8780/files/avatar-1001.png", "http://127.0.0.1:8780/files/avatar-2001.png")

        main.navigator.goTo(ScreenKeys.PHOTO_VIEW_PAGER, photos, "postId2", 1, main.tlbar_main, "img$1")
        val fragment = { main.supportFragmentManager.findFragmentByTag("PhotoViewPagerFragment") }
        assertTrue(waitFor { fragment()?.view?.findViewById<ViewPager>(R.id.photo_view_pager)?.currentItem == 1 })
        assertEquals(View.GONE, main.appbar_main.visibility)

        // Several pages may exist as child fragments at once; only the resumed one is the page on
        // screen.
        val page = fragment()!!.childFragmentManager.fragments.first { it.isResumed }
        page.requireView().performClick()
        assertTrue(waitFor { fragment() == null })
        assertEquals(View.VISIBLE, main.appbar_main.visibility)
    }
}
