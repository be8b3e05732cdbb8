/*
 * Walks the app shell in Robolectric with native graphics: the splash walkthrough, login, and main
 * with its drawer. It saves a PNG of each step under target/screens, and separately captures a
 * splash for an already signed-in user under a remote config value. Robolectric records a started
 * activity instead of launching it, so nextStarted takes the recorded intent and the test builds
 * the next activity from it. setUp signs out and binds the MQTT service, and release frees it
 * after each test.
 */
package com.oa.v2.school.presentation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.splash.SplashActivity
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    /**
     * Idles the main looper first so that pending layout and posted work are drawn; a view with
     * zero width or height makes createBitmap throw.
     */
    private fun shot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The path is relative to the working directory, and mkdirs does nothing when the folder
        // already exists.
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), running main-looper work each round.
     * Null means nothing started, which the callers' !! turns into a failure.
     */
    private fun nextStarted(activity: Activity): Intent? {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun walkthroughLoginMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // While signed out, the splash shows its walkthrough of four pages.
        assertEquals(View.VISIBLE, splash.fl_main_splash.visibility)
        assertEquals(4, splash.walk_pager.adapter!!.count)
        shot(splash, "1-splash")
        splash.walk_pager.setCurrentItem(3, false)
        shot(splash, "1b-splash-last")
        // The skip button is taken from the pager's first child by its id.
        val skip = splash.walk_pager.findViewWithTag<Button>(null) ?: splash.walk_pager.getChildAt(0).findViewById<Button>(com.oa.v2.school.R.id.btn_walk_skip)
        skip.performClick()
        val toLogin = nextStarted(splash)!!
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)

        // Built from the recorded intent so that it receives what the splash passed.
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        shot(login, "2-login")
        login.edt_login_username.setText("2024-0001")
        login.edt_login_password.setText("student123")
        login.btn_login.performClick()
        val toMain = nextStarted(login)!!
        assertEquals(MainActivity::class.java.name, toMain.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        shot(main, "3-main")
        // The header shows the seeded student's full name.
        assertEquals("Ana Reyes", main.txt_user_name.text.toString())
        assertEquals(4, main.btmtl_main.tabCount)
        assertEquals(4, main.nav_main.childCount)
        main.dwr_main.openDrawer(GravityCompat.START, false)
        shot(main, "4-drawer")
        (main.nav_main.getChildAt(0) as TextView).performClick()
        // The drawer's closing slide advances as it draws, which Robolectric does not do by itself.
        main.dwr_main.closeDrawer(GravityCompat.START, false)
        shot(main, "5-change-password")
        assertNotNull(main.supportFragmentManager.findFragmentByTag("ChangePasswordFragment"))
        main.onBackPressed()
        main.fl_bind.performClick()
        // Two seconds of looper time let delayed work from the click run before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        shot(main, "6-bind")
    }

    @Test
    fun forceUpdate() {
        // Signing in first takes the splash past the walkthrough.
        com.oa.v2.school.logIn(app, "2024-0001", "student123")
        // Set before the splash is built so that it reads this value.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().remoteValues["com_oa_v2_wccqc"] = "9"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        shot(splash, "7-force-update")
        // Cleared so that the value does not reach other tests.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().remoteValues.clear()
    }
}
