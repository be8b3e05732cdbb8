/*
 * Drives MainActivity under Robolectric after a login made with the shared logIn helper. Each
 * activity is built with buildActivity(...).setup(), which takes it through to resumed. Tests then
 * check the shell's views, drawer, tabs, sign-out effects, connectivity dialog and notification
 * intents. setUp calls FakeLoginAPI.signedOut and bindMqttService before every test, and release
 * calls releaseMqtt after it, so each test gets its own MQTT binding. The extension helpers read
 * drawer rows from nav_main's children and wait for a fragment with a given tag to become visible.
 */
package com.oa.v2.school.presentation.main

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.logIn
import com.oa.v2.school.presenceOf
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.presentation.login.LoginActivity
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/**
 * The main shell: user, tabs, drawer and its screens, sign-out, connectivity and notification
 * intents, against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
    }

    /**
     * A null intent lets Robolectric use its default launch intent.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Every child of nav_main is cast to TextView; a child of any other type would throw
     * ClassCastException.
     */
    private fun MainActivity.rows() = (0 until nav_main.childCount).map { nav_main.getChildAt(it) as TextView }

    /**
     * first throws NoSuchElementException when no row has that title, which fails the test right
     * there.
     */
    private fun MainActivity.row(title: String) = rows().first { it.text == title }

    /**
     * The `== true` turns a missing fragment (null) into false, so waitFor keeps waiting instead
     * of failing on null.
     */
    private fun MainActivity.shown(tag: String) = waitFor { supportFragmentManager.findFragmentByTag(tag)?.isVisible == true }

    @Test
    fun theShellShowsTheUserTheTabsAndTheDrawerForItsType() {
        logIn(app, "2024-0001", "student123")
        val main = main()

        assertEquals("Ana Reyes", main.txt_user_name.text.toString())
        assertEquals(4, main.btmtl_main.tabCount)
        // A student (2024-0001) gets four drawer rows including SIS; the teacher at the end of
        // this test gets the same list minus SIS.
        assertEquals(listOf("Change Password", "Calendar", "Documents", "SIS"), main.rows().map { it.text })
        // The drawer listener adds one back-stack entry. Back pops it without finishing the
        // activity.
        main.drawerListener.onClick(main.tlbar_main)
        assertEquals(1, main.onBackStackSize())
        main.onBackPressed()
        assertEquals(0, main.onBackStackSize())
        assertFalse(main.isFinishing)

        // A second signedOut and login replaces the student, and main() builds a fresh activity
        // that reads the teacher.
        FakeLoginAPI.signedOut(app)
        logIn(app, "ben.santos@school.example", "teacher123")
        assertEquals(listOf("Change Password", "Calendar", "Documents"), main().rows().map { it.text })
    }

    @Test
    fun signingOutWipesTheUserGoesOfflineAndReturnsToLogin() {
        val user = logIn(app, "2024-0001", "student123")
        // since marks the moment before connecting, so presenceOf(1001, 1, since) only counts what
        // followed this connect.
        var since = Instant.now()
        (app as AppDelegate).connectMqtt(user)
        assertTrue(waitFor { presenceOf(1001, 1, since) == 1 })
        // The subscription is made here so that its removal by sign-out can be checked afterwards.
        FirebaseMessaging.getInstance().subscribeToTopic("nsp_pt6z-student")
        val main = main()
        // since is moved forward so that the expected 0 reflects only what happened after the
        // sign-out click.
        since = Instant.now()

        main.fl_signout.performClick()

        // Sign-out must start LoginActivity and clear the DAO user, the stored preferences user
        // and the topic subscription.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertNull(UserDao().first)
        assertNull(Preferences(app).readUser())
        assertFalse(FirebaseMessaging.getInstance().topics.contains("nsp_pt6z-student"))
        assertTrue(waitFor { presenceOf(1001, 1, since) == 0 })
    }

    @Test
    fun theDrawerOpensChangePasswordBindSisAndTheSisPage() {
        logIn(app, "2024-0002", "student456")
        val main = main()

        main.row("Change Password").performClick()
        assertTrue(main.shown("ChangePasswordFragment"))
        assertEquals("Change Password", main.txt_tlbar_main.text.toString())
        val form = main.supportFragmentManager.findFragmentByTag("ChangePasswordFragment")!!.requireView()
        form.findViewById<EditText>(R.id.edt_current_password).setText("wrong")
        form.findViewById<EditText>(R.id.edt_new_password).setText("student789")
        form.findViewById<TextView>(R.id.btn_change_password).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Current password is incorrect." })
        // Back closes Change Password, and the toolbar returns to the Newsfeed title.
        main.onBackPressed()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("ChangePasswordFragment") == null })
        assertEquals("Newsfeed", main.txt_tlbar_main.text.toString())

        main.fl_bind.performClick()
        assertTrue(main.shown("BindSISAccountFragment"))
        // Selecting another tab empties the navigator's stack, dropping BindSISAccountFragment,
        // and sets the tab's title.
        main.btmtl_main.getTabAt(1)!!.select()
        assertFalse(main.navigator.hasStack())
        assertEquals("Messages", main.txt_tlbar_main.text.toString())

        main.row("SIS").performClick()
        assertTrue(main.shown("WebViewFragment"))
        assertNotNull(main.getFragRef("WebViewFragment"))
        main.onBackPressed()
        assertTrue(waitFor { main.getFragRef("WebViewFragment") == null })
    }

    @Test
    fun aLostConnectionIsShownAndNotificationsOpenTheirScreens() {
        logIn(app, "2024-0001", "student123")
        // The extras type 1 and actionCode 121 come in on the launching intent; the assertion
        // below expects them to land on TAB_CLASSES.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("type", 1).putExtra("actionCode", 121)).setup()
        val main = controller.get()

        // Reporting a connection raises no dialog.
        main.onNetworkConnectionChanged(true)
        assertNull(ShadowDialog.getLatestDialog())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network plus a CONNECTIVITY_ACTION broadcast reports the loss. The main
        // looper is idled so the receiver runs before the dialog is read.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ooops!", ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_header)?.text)

        assertTrue(waitFor { main.btmtl_main.selectedTabPosition == MainNavigator.TAB_CLASSES })
        // newIntent delivers the extras to the same running activity. actionCode 222 is expected
        // to start an activity whose data is R.string.domain.
        controller.newIntent(Intent().putExtra("type", 1).putExtra("actionCode", 222))
        assertTrue(waitFor { shadowOf(main).nextStartedActivity?.data.toString() == app.getString(R.string.domain) })
    }
}
