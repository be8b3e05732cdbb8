/*
 * Runs the main activity for a logged-in user with MQTT connected, and checks the notifications
 * tab and the content screen that a notification opens. The main helper logs in, connects MQTT and
 * waits for the connection before building MainActivity, optionally with a launch intent. notifTab
 * selects the tab and returns its Epoxy RecyclerView, and row scrolls to a model id before
 * returning that row's view. The tests check paging order, live MQTT notifications, the unseen
 * badge and mark-all-read, a poll vote, and likes, comments, file preview and submission on a
 * class post.
 */
package com.oa.v2.school.presentation.notif

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyControllerAdapter
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.main.MainNavigator
import com.oa.v2.school.presentation.main.feed.FeedKit
import com.oa.v2.school.presentation.notif.feed.NotifFeedFragment
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.startScreens
import com.oa.v2.school.waitFor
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The notifications tab and a notification's content in the running app, over MQTT and REST to
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class NotifScreensTest {

    private val app = RuntimeEnvironment.getApplication() as AppDelegate

    @Before
    fun setUp() = startScreens(app)

    @After
    fun release() = releaseMqtt(app)

    private fun main(username: String, password: String, intent: Intent? = null): MainActivity {
        // logIn's result goes to connectMqtt, and the activity is built only once the client is
        // connected, so the tab opens with MQTT already up.
        app.connectMqtt(logIn(app, username, password))
        assertTrue(waitFor { app.mqttClient.isConnected })
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
    }

    private fun MainActivity.notifTab(): RecyclerView {
        btmtl_main.getTabAt(MainNavigator.TAB_NOTIF)!!.select()
        // The notifications fragment is tagged tab3, and its list is read only after the fragment
        // is visible.
        assertTrue(waitFor { supportFragmentManager.findFragmentByTag("tab3")?.isVisible == true })
        return supportFragmentManager.findFragmentByTag("tab3")!!.requireView().findViewById(R.id.rcv_notif)
    }

    /**
     * Epoxy model ids in list order, taken from the controller's current models rather than from
     * the laid-out rows.
     */
    private fun RecyclerView.ids() = (adapter as EpoxyControllerAdapter).copyOfModels.map { it.id() }

    private fun RecyclerView.row(id: Long): View {
        // Scrolls to the model's position and idles the main looper, so the view holder exists
        // before it is fetched by item id.
        scrollToPosition(ids().indexOf(id))
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForItemId(id)!!.itemView
    }

    private fun MainActivity.content(): NotifFeedFragment? =
            supportFragmentManager.findFragmentByTag("NotifFeedFragment")?.takeIf { it.isVisible } as NotifFeedFragment?

    private fun NotifFeedFragment.list() = requireView().findViewById<RecyclerView>(R.id.rcv_notif_feed)

    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun theTabListsPagesNewestFirstAddsLiveOnesButNotTheUsersOwnAndOpensOne() {
        val main = main("2024-0001", "student123")
        val list = main.notifTab()
        assertTrue(waitFor { list.ids().size >= 10 })
        // The ids must come out in descending order, newest first.
        assertEquals(list.ids().sortedDescending(), list.ids())
        list.scrollToPosition(list.ids().size - 1)
        // Scrolling to the last row loads the next page, which makes the list longer than 10.
        assertTrue(waitFor { list.ids().size > 10 })

        // The topic is built from MD5 hashes of the same uid and auth that the payloads use.
        val topic = "nsp_pt6z/${toMD5("1001")}-${toMD5("1")}"
        // 951 carries the same hashed uid and auth as the topic and must not be listed; 950
        // carries another pair and must come first.
        app.publish(topic, """{"id":951,"uid":"${toMD5("1001")}","auth":"${toMD5("1")}","message":"mine","actionCode":10}""")
        app.publish(topic, """{"id":950,"uid":"${toMD5("2001")}","auth":"${toMD5("2")}","message":"live","actionCode":10}""")
        assertTrue(waitFor { list.ids().firstOrNull() == 950L })
        assertTrue(951L !in list.ids())

        // Model id 1 opens its post in the content screen, titled from the newsfeed and shown with
        // its comments.
        list.row(1L).performClick()
        assertTrue(waitFor { main.content()?.list()?.texts(R.id.txt_feed_post) == listOf("Welcome to the new school year!") })
        assertEquals("Post from Newsfeed", main.txt_tlbar_main.text.toString())
        assertTrue(main.content()!!.list().texts(R.id.txt_comment).contains("Thank you, sir!"))
    }

    @Test
    fun theBadgeCountsTheUnseenTheTabSeesThemMarkAllReadsThemAndANewClassPollTakesAVote() {
        // Before this student logs in, another user posts a poll to a class feed, so its
        // notification exists at launch. The options are joined with this_is_space, and the poll
        // shows them as separate radio buttons.
        FeedKit.feedAPI().postFeed(2001, 2, "classfeed", "Newsfeed", "addPost", "Dashboard", 24, null, "Which day for the trip?",
                null, null, null, null, 301, null, "Monday" + "this_is_space" + "Tuesday", null, null).blockingFirst()
        val main = main("2024-0002", "student456")
        // The unseen notification count, 0 while it has not loaded.
        val count = { main.viewModel.notifCountLiveData.value?.data ?: 0 }
        val badge = main.btmtl_main.getTabAt(MainNavigator.TAB_NOTIF)!!.customView!!.findViewById<View>(R.id.tab_badge)
        // The launch's counts are in before the tab opens.
        assertTrue(waitFor { main.viewModel.chatCountLiveData.value != null && count() > 0 && badge.visibility == View.VISIBLE })
        val unseen = count()
        val list = main.notifTab()
        val first = { list.row(list.ids().first()) }
        val text = { first().findViewById<TextView>(R.id.txt_notif_message) }
        // Opening the tab lowers the count below what the badge showed; the newest row is this
        // poll's notification, in bold while it is unread.
        assertTrue(waitFor { count() < unseen && text().text == "Ben Santos posted in Grade 7 - Rizal." })
        assertEquals(Typeface.BOLD, text().typeface?.style)

        main.supportFragmentManager.findFragmentByTag("tab3")!!.requireView().findViewById<View>(R.id.txt_mark_all_read).performClick()
        // Mark all read takes the count to 0, hides the badge and drops the bold; a null typeface
        // counts as normal.
        assertTrue(waitFor { count() == 0 && badge.visibility == View.GONE })
        assertEquals(Typeface.NORMAL, text().typeface?.style ?: Typeface.NORMAL)

        first().performClick()
        assertTrue(waitFor { main.content()?.list()?.texts(R.id.txt_feed_post) == listOf("Which day for the trip?") })
        val choice = { main.content()!!.list().getChildAt(0).findViewById<RadioGroup>(R.id.rg_feed_poll).getChildAt(1) as RadioButton }
        choice().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { choice().isChecked && choice().text == "Tuesday (1)" })
    }

    @Test
    fun aNotificationIntentOpensItsClassPostWhichTakesLikesAndComments() {
        // The extras route the launch straight to notification 2's content.
        val intent = Intent(app, MainActivity::class.java).putExtra("type", 1).putExtra("actionCode", 122).putExtra("notifId", 2L)
        val main = main("2024-0001", "student123", intent)
        assertTrue(waitFor { main.content()?.list()?.texts(R.id.txt_feed_post) == listOf("Read chapter 3 and submit your summary.") })
        assertEquals("Post from Class Grade 7 - Rizal", main.txt_tlbar_main.text.toString())
        val fragment = main.content()!!
        val like = { fragment.list().getChildAt(0).findViewById<TextView>(R.id.btn_feed_like) }
        // The like button's text holds the current count and starts with Unlike when the post is
        // already liked, so the text expected after one tap is derived either way: Like (3)
        // becomes Unlike (4), and Unlike (4) becomes Like (3).
        val likes = Regex("\\d+").find(like().text)!!.value.toInt()
        val liked = like().text.startsWith("Unlike")
        like().performClick()
        assertTrue(waitFor { like().text == "${if (liked) "Like" else "Unlike"} (${if (liked) likes - 1 else likes + 1})" })

        // Previewing the attached file opens it.
        fragment.list().getChildAt(0).findViewById<View>(R.id.txt_feed_file).performClick()
        assertEquals("http://127.0.0.1:8780/files/chapter3.pdf", shadowOf(main).nextStartedActivity.dataString)

        fragment.requireView().findViewById<EditText>(R.id.notif_edt_feed_comment).setText("On it, sir")
        fragment.requireView().findViewById<View>(R.id.notif_imgbtn_comment_send).performClick()
        assertTrue(waitFor { fragment.list().texts(R.id.txt_comment).contains("On it, sir") })
        // Sending clears the comment field.
        assertTrue(fragment.requireView().findViewById<EditText>(R.id.notif_edt_feed_comment).text.isEmpty())

        // Submitting opens the post's submission form.
        fragment.list().getChildAt(0).findViewById<View>(R.id.btn_submit_file).performClick()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("SubmissionFragment")?.isVisible == true })

        // A notification whose post is gone shows why instead of the post.
        main.navigator.goTo(com.oa.v2.school.presentation.common.ScreenKeys.NOTIF_CONTENT, 10, 999L)
        val empty = { main.content()?.requireView()?.findViewById<View>(R.id.notif_lnl_empty_notif) }
        assertTrue(waitFor { empty()?.visibility == View.VISIBLE })
        assertEquals("Notification not found.", main.content()!!.requireView().findViewById<TextView>(R.id.txt_empty_label).text.toString())
    }
}
