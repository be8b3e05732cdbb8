/*
 * Starts SplashActivity under different stored states and checks where it goes. With no user, the
 * walkthrough shows and skipping leads to login. A remote version value other than the app's
 * raises ForceUpdateFragment and opens nothing. A stored user is checked, goes online and opens
 * MainActivity with cached feed items, while a refused user is wiped and sent to login. setUp
 * signs out and binds MQTT before each test, and tearDown clears remote config values and releases
 * MQTT, so one test's state does not carry into the next.
 */
package com.oa.v2.school.presentation.splash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.logIn
import com.oa.v2.school.presenceOf
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import com.vicpin.krealmextensions.saveAll
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/**
 * The app's start: walkthrough, version check, and the stored user's check against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    @After
    fun tearDown() {
        // The remote values belong to the shared FirebaseRemoteConfig instance, so they are
        // cleared after each test.
        FirebaseRemoteConfig.getInstance().remoteValues.clear()
        releaseMqtt(app as AppDelegate)
    }

    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun SplashActivity.opened(): Intent? {
        var intent: Intent? = null
        // Returns the first activity the splash starts, or null if waitFor gives up first.
        waitFor { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    @Test
    fun withNobodySignedInTheWalkthroughShowsAndSkipOpensLogin() {
        val splash = start()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, splash.fl_main_splash.visibility)
        assertEquals(4, splash.walk_pager.adapter?.count)
        splash.walk_pager.findViewById<Button>(R.id.btn_walk_skip).performClick()
        assertEquals(LoginActivity::class.java.name, splash.opened()?.component?.className)
    }

    @Test
    fun anotherVersionOnRemoteConfigAsksForAnUpdate() {
        logIn(app, "2024-0001", "student123")
        // The version key is set before start, so the splash's check sees it.
        FirebaseRemoteConfig.getInstance().remoteValues["com_oa_v2_wccqc"] = "3.1.0-20"
        val since = Instant.now()

        val splash = start()

        assertTrue(waitFor { splash.supportFragmentManager.findFragmentByTag("ForceUpdateFragment") != null })
        // The user's check has ended (the user went online), and still nothing opened.
        assertTrue(waitFor { presenceOf(1001, 1, since) == 1 })
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun aStoredUserIsCheckedGoesOnlineAndMainOpensWithTheCachedFeed() {
        logIn(app, "2024-0001", "student123")
        (1L..12L).map { FeedItemModel().apply { id = it; table = "home"; idAndTable = "home_$it" } }.saveAll()
        val since = Instant.now()

        val intent = start().opened()

        assertEquals(MainActivity::class.java.name, intent?.component?.className)
        // Only ids 3 to 12, ten of the twelve, are passed on, in order.
        assertEquals((3L..12L).toList(), intent?.getParcelableArrayListExtra<FeedItem>("tempFeedItem")?.map { it.id })
        assertTrue(waitFor { presenceOf(1001, 1, since) == 1 })
    }

    @Test
    fun aRefusedUserIsWipedAndSentToLogin() {
        logIn(app, "2024-0001", "student123")
        // A stored password that no longer matches gets the stored user refused at the check.
        UserDao().updatePassword("changed-elsewhere")

        val intent = start().opened()

        assertEquals(LoginActivity::class.java.name, intent?.component?.className)
        // Both the database user and the preferences user are gone.
        assertNull(UserDao().first)
        assertNull(Preferences(app).readUser())
    }
}
