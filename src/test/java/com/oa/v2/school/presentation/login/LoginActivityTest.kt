/*
 * Builds LoginActivity from a fresh controller for each test, with the user signed out and the
 * MQTT service bound, and logs in through the screen's own fields and button. The server's reply
 * and the MQTT presence arrive asynchronously, so waitFor polls for them.
 */
package com.oa.v2.school.presentation.login

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.presenceOf
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/**
 * Log in against the stand-in server, then presence on MQTT.
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val login = Robolectric.buildActivity(LoginActivity::class.java)

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    /**
     * The fields are filled before the click, which reads them.
     */
    private fun LoginActivity.logIn(username: String, password: String) {
        edt_login_username.setText(username)
        edt_login_password.setText(password)
        btn_login.performClick()
    }

    @Test
    fun aSeededUserLogsInGoesOnlineAndMainOpens() {
        val activity = login.setup().get()
        // The created activity registers itself with the app under HasLogin.
        assertSame(activity, (app as AppDelegate).getActRef("HasLogin"))
        // Only a presence announced after this moment counts.
        val since = Instant.now()

        activity.logIn("ben.santos@school.example", "teacher123")

        // A successful login starts MainActivity.
        assertTrue(waitFor { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        // The teacher, uid 2001, type 2, is announced online exactly once.
        assertTrue(waitFor { presenceOf(2001, 2, since) == 1 })
    }

    @Test
    fun theServersRefusalIsShown() {
        val activity = login.setup().get()

        activity.logIn("ben.santos@school.example", "wrong")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Invalid username or password." })

        // Empty fields get a prompt of their own.
        activity.logIn("", "")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Please enter your username and password." })
        // Neither failure starts an activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
