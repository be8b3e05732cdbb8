/*
 * Tests the classes tab of a running MainActivity for a teacher and a student. classTab logs in,
 * builds a visible activity, selects tab 2 and returns the activity with the ClassListFragment
 * tagged "tab2". The default Realm is emptied before each test, so the cached classes checked
 * afterwards come only from that test's load. Rows are found among the RecyclerView's laid-out
 * children by their class name. answer fills and confirms the latest input dialog, serving both
 * the join-code and the leave-password prompts.
 */
package com.oa.v2.school.presentation.main.classes

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.model.ClassItemDao
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.feed.FeedFragment
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.waitFor
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The classes tab of the running app against the stand-in server (data.json's classes 301-303,
 * classes.json's codes): the list, entering a class, joining by code, the code dialog, leaving.
 */
@RunWith(RobolectricTestRunner::class)
class ClassListFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    @Before
    fun setUp() {
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
        // deleteAll runs inside executeTransaction, as Realm requires writes to be in a
        // transaction.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    private fun classTab(username: String, password: String): Pair<MainActivity, ClassListFragment> {
        logIn(app, username, password)
        // visible() makes the activity window visible, so the list's rows get laid out before they
        // are read.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.btmtl_main.select(2)
        // The tab's fragment appears after the selection. The cast on the next line relies on this
        // wait having succeeded.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("tab2") is ClassListFragment })
        return main to main.supportFragmentManager.findFragmentByTag("tab2") as ClassListFragment
    }

    private fun ClassListFragment.list() = requireView().findViewById<RecyclerView>(R.id.rcv_class_list)

    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.txt_class_name).text.toString() }

    /**
     * first throws NoSuchElementException when no row has that name.
     */
    private fun RecyclerView.row(name: String) = (0 until childCount).map { getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_class_name).text.toString() == name }

    /** Types into the latest input dialog and confirms it. */
    private fun answer(text: String) = ShadowDialog.getLatestDialog().run {
        findViewById<EditText>(R.id.dialog_field).setText(text)
        findViewById<View>(R.id.dialog_pos_button).performClick()
    }

    @Test
    fun theClassesAreListedCachedWithTheRequestCountAndATapEntersTheClassFeed() {
        val (main, classes) = classTab("ben.santos@school.example", "teacher123")
        val list = classes.list()
        assertTrue(waitFor { list.names() == listOf("Math 8", "Science 7", "Grade 7 - Rizal") })
        // The cache holds ids 303, 302, 301, in the same order as the names shown.
        assertEquals(listOf(303L, 302L, 301L), ClassItemDao().getAll(null).map { it.id })
        assertTrue(main.hasClassList())
        val requests = classes.requireView().findViewById<TextView>(R.id.txt_class_requests)
        // The teacher's list shows one pending collaboration request.
        assertTrue(waitFor { requests.text.toString() == "Collaboration requests: 1" })

        list.row("Science 7").performClick()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedFragment")?.isVisible == true })
        // Entering a class opens FeedFragment titled with the class name, and its feed must show
        // that class's post.
        assertEquals("Science 7", main.txt_tlbar_main.text.toString())
        val feed = (main.supportFragmentManager.findFragmentByTag("FeedFragment") as FeedFragment).requireView()
                .findViewById<RecyclerView>(R.id.rcv_home_feed)
        assertTrue(waitFor { (0 until feed.childCount).any { feed.getChildAt(it).findViewById<TextView>(R.id.txt_feed_post)?.text?.toString() == "Lab safety video." } })
    }

    @Test
    fun aCodeJoinsAClassItsCodeIsCopiedAndTheClassIsLeftWithThePassword() {
        val (main, classes) = classTab("2024-0001", "student123")
        val list = classes.list()
        assertTrue(waitFor { list.names() == listOf("Science 7", "Grade 7 - Rizal") })

        classes.onOptionsItemSelected(RoboMenuItem(R.id.menu_join_class))
        // An unknown code is refused with a toast and leaves the list as it was.
        answer("ZZZ99999")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Invalid class code." })
        classes.onOptionsItemSelected(RoboMenuItem(R.id.menu_join_class))
        // The code typed in lower case joins Math 8, which then heads the list.
        answer("mth8q5w3")
        assertTrue(waitFor { list.names() == listOf("Math 8", "Science 7", "Grade 7 - Rizal") })

        list.row("Math 8").findViewById<View>(R.id.txt_class_code).performClick()
        assertTrue(waitFor { classes.childFragmentManager.findFragmentByTag("ClassCodeFragment")?.isVisible == true })
        val code = (classes.childFragmentManager.findFragmentByTag("ClassCodeFragment") as ClassCodeFragment).requireView()
        // The code dialog lives in the fragment's childFragmentManager and shows the code
        // upper-cased with spaces between the characters; the clipboard gets it without spaces.
        assertEquals("M T H 8 Q 5 W 3", code.findViewById<TextView>(R.id.tv_class_code).text.toString())
        code.findViewById<View>(R.id.btn_copy_code).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("MTH8Q5W3", clipboard.primaryClip!!.getItemAt(0).text.toString())
        code.findViewById<View>(R.id.img_close_diag).performClick()
        assertTrue(waitFor { classes.childFragmentManager.findFragmentByTag("ClassCodeFragment") == null })

        // Leaving asks for the account password. A wrong one is refused with a toast, and the
        // right one removes Math 8 from the list.
        list.row("Math 8").findViewById<View>(R.id.txt_class_delete).performClick()
        answer("wrong")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Incorrect password." })
        list.row("Math 8").findViewById<View>(R.id.txt_class_delete).performClick()
        answer("student123")
        assertTrue(waitFor { list.names() == listOf("Science 7", "Grade 7 - Rizal") })
    }
}
