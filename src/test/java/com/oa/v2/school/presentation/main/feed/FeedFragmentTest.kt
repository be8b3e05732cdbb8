/*
 * Drives the Feed tab of a running MainActivity: paging and refresh of the newsfeed, liking and
 * poll voting, and writing a post with a picked file. Each test logs in through feedTab, which
 * waits until the tab0 fragment is a FeedFragment. UI results are compared with the server's own
 * feed, which newsfeed reads by walking every page of the feed API. teachersEditor opens the post
 * editor from the feed menu. The editor tests then drive it by views, by the file-picker activity,
 * or by calling onActivityResult directly and reading its FeedPostViewModel.
 */
package com.oa.v2.school.presentation.main.feed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.startScreens
import com.oa.v2.school.waitFor
import com.sun.net.httpserver.HttpServer
import droidninja.filepicker.FilePickerActivity
import java.io.File
import java.net.InetSocketAddress
import net.gotev.uploadservice.UploadService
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The Feed tab of the running app against the stand-in server: the newsfeed with its pages,
 * liking and voting, and writing a post with a picked file.
 */
@RunWith(RobolectricTestRunner::class)
class FeedFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startScreens(app)

    @After
    fun release() = releaseMqtt(app as AppDelegate)

    /**
     * The activity is built visible so its fragments lay out rows, then the test waits for the
     * first tab to hold the feed.
     */
    private fun feedTab(username: String, password: String): Pair<MainActivity, FeedFragment> {
        logIn(app, username, password)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("tab0") is FeedFragment })
        return main to main.supportFragmentManager.findFragmentByTag("tab0") as FeedFragment
    }

    private fun FeedFragment.list() = requireView().findViewById<RecyclerView>(R.id.rcv_home_feed)

    private fun RecyclerView.posts() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.txt_feed_post)?.text?.toString() }

    /** The row of the post, scrolled into view (only rows on screen are laid out). */
    private fun RecyclerView.row(post: String): View {
        for (i in 0 until adapter!!.itemCount) {
            scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.txt_feed_post)?.text?.toString() == post }
                    ?.let { return it }
        }
        throw AssertionError("No row for $post")
    }

    /** The user's whole newsfeed on the server, newest first. */
    /** Ben's newsfeed with the post editor opened from its menu. */
    private fun teachersEditor(): Triple<MainActivity, FeedFragment, FeedPostFragment> {
        val (main, feed) = feedTab("ben.santos@school.example", "teacher123")
        // The feed must show posts before the editor is opened from the menu.
        assertTrue(waitFor { feed.list().posts().isNotEmpty() })
        feed.onOptionsItemSelected(RoboMenuItem(R.id.menu_feed_post))
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedPostFragment")?.isVisible == true })
        return Triple(main, feed, main.supportFragmentManager.findFragmentByTag("FeedPostFragment") as FeedPostFragment)
    }

    /**
     * Walks the server feed one page at a time. The first page uses cursor 0. While a page has
     * exactly 10 items, the next page is requested with that page's last id as the cursor. A short
     * page ends the walk, and so does an empty one, through takeIf. For example, 23 posts come
     * back as pages of 10, 10 and 3, and 20 posts as 10 and 10 followed by an empty reply. flatten
     * then joins the pages.
     */
    private fun newsfeed(uid: Long, type: Int) = generateSequence(FeedKit.feedAPI().getFeedItems("Newsfeed", "Dashboard", "displayPost", type, 24,
            uid, "home", "oa_disk001", null, null, 0).blockingFirst().data!!) { page ->
        page.takeIf { it.size == 10 }?.let { FeedKit.feedAPI().getFeedItems("Newsfeed", "Dashboard", "displayPost", type, 24, uid, "home",
                "oa_disk001", null, null, it.last().id!!).blockingFirst().data!!.takeIf { next -> next.isNotEmpty() } }
    }.flatten().toList()

    /**
     * The whole feed is read again on every call, so polling this inside waitFor sees the server's
     * latest state.
     */
    private fun serverPost(uid: Long, type: Int, id: Long) = newsfeed(uid, type).first { it.id == id }

    @Test
    fun theNewsfeedShowsItsFirstPageThenTheNextOnScrollAndRefreshes() {
        val (main, feed) = feedTab("2024-0001", "student123")
        val list = feed.list()
        val all = newsfeed(1001, 1)
        // The first row shown must match the server's first post.
        assertTrue(waitFor { list.posts().firstOrNull() == all.first().post })
        // The first page is 10 posts; the endless listener asks for the rest as the end nears.
        assertTrue(waitFor { list.adapter!!.itemCount == all.size })
        list.row("Welcome to the new school year!")

        // After onRefresh the list is scrolled back to the top, because its first row is compared
        // with the server's first post again.
        feed.onRefresh()
        assertTrue(waitFor { !list.posts().isEmpty() })
        list.scrollToPosition(0)
        assertTrue(waitFor { list.posts().firstOrNull() == all.first().post })
    }

    @Test
    fun aPostIsLikedThenUnlikedAndAPollTakesAVoteOnceConfirmed() {
        val (_, feed) = feedTab("carla.reyes@mail.example", "parent123")
        val list = feed.list()
        val question = "When can you come to the parent-teacher meeting?"
        // The whole feed must be loaded so row can reach the poll post, wherever it sits.
        assertTrue(waitFor { list.adapter!!.itemCount == newsfeed(5001, 5).size })

        val like = list.row(question).findViewById<TextView>(R.id.btn_feed_like)
        like.performClick()
        // The server check reads post 3 as uid 5001, type 5. The row is looked up again after each
        // change instead of reusing the view.
        assertTrue(waitFor { serverPost(5001, 5, 3).likes == 1 })
        assertTrue(waitFor { list.row(question).findViewById<TextView>(R.id.btn_feed_like).text.toString() == "Unlike (1)" })
        list.row(question).findViewById<TextView>(R.id.btn_feed_like).performClick()
        // isLiked is a string on the server item, and "0" is expected after the unlike.
        assertTrue(waitFor { serverPost(5001, 5, 3).likes == 0 && serverPost(5001, 5, 3).isLiked == "0" })

        val poll = list.row(question).findViewById<android.widget.RadioGroup>(R.id.rg_feed_poll)
        poll.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The vote counts only after the confirm dialog's positive button. The option's label then
        // ends with its count.
        assertTrue(waitFor { serverPost(5001, 5, 3).poll!![0].isVoted == 1 })
        assertTrue(waitFor { list.row(question).findViewById<android.widget.RadioGroup>(R.id.rg_feed_poll).getChildAt(0).let { it as TextView }.text.endsWith("(1)") })
    }

    @Test
    fun aTeacherWritesAPostForStudentsItAppearsInTheFeedAndEditOpensIt() {
        val (main, feed, editor) = teachersEditor()
        val view = editor.requireView()
        // An address alone in the caption is previewed from its page; the link goes with the post.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<title>Trip permit</title>".toByteArray()) } }
            start()
        }
        view.findViewById<EditText>(R.id.edt_post_caption).setText("http://127.0.0.1:${page.address.port}/trip")
        assertTrue(waitFor { view.findViewById<TextView>(R.id.txt_link_title).text.toString() == "Trip permit" })
        // The server is stopped once the title is read. The caption is then replaced, yet the
        // final checks expect linkTitle to stay on the post.
        page.stop(0)
        view.findViewById<EditText>(R.id.edt_post_caption).setText("Field trip on Friday")

        val audience = view.findViewById<TextView>(R.id.txt_audience)
        assertTrue(waitFor { audience.text == "Public" })
        audience.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The first entry of the audience dialog is chosen and confirmed, which changes the label
        // from Public to Students.
        picker.listView.performItemClick(picker.listView, 0, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { audience.text == "Students" })

        // A real file is written in the public documents folder so the file picker can list it.
        // Its nanoTime name keeps it apart from files left by earlier runs.
        val doc = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }, "trip-${System.nanoTime()}.pdf")
                .apply { writeText("Permit") }
        view.findViewById<View>(R.id.imgbtn_feed_attachments).performClick()
        // The second item of the attachment menu starts the picker for a result, and the intent is
        // captured from the shadow.
        ShadowPopupMenu.getLatestPopupMenu().menu.run { performIdentifierAction(getItem(1).itemId, 0) }
        val started = shadowOf(main).nextStartedActivityForResult
        // The picker runs as its own activity from the captured intent. Its list is clicked at the
        // file's name and its button confirms. The picker's result intent is then handed back to
        // MainActivity as the reply to the captured request.
        val files = Robolectric.buildActivity(FilePickerActivity::class.java, started.intent).setup().get()
        val content = files.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (content.getChildAt(0) as ListView).run { performItemClick(null, (0 until adapter.count).first { adapter.getItem(it) == doc.name }, 0) }
        (content.getChildAt(1) as Button).performClick()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(files).resultIntent)
        assertEquals(doc.name, view.findViewById<TextView>(R.id.txt_filename).text.toString())

        editor.onOptionsItemSelected(RoboMenuItem(R.id.menu_home_feed_post_submit))
        // Robolectric only records started services, so UploadService is built from the recorded
        // intent and started by hand for the post to be sent.
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedPostFragment") == null })
        assertTrue(waitFor { feed.list().posts().firstOrNull() == "Field trip on Friday" })
        // The first item of the server feed is taken as the new post.
        val posted = newsfeed(1001, 1).first()
        assertEquals("Field trip on Friday", posted.post)
        assertEquals(listOf("Students"), posted.audience!!.map { it.name })
        assertEquals(doc.name, posted.files!!.single().name)
        assertEquals("Trip permit", posted.linkTitle)

        // onMore gets an item with only the post's id. The first item of its menu opens the editor
        // filled with the post's caption.
        feed.onMore(FeedItem().apply { id = posted.id }, feed.list())
        ShadowPopupMenu.getLatestPopupMenu().menu.run { performIdentifierAction(getItem(0).itemId, 0) }
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedPostFragment")?.isVisible == true })
        val edit = main.supportFragmentManager.findFragmentByTag("FeedPostFragment")!!.requireView()
        assertEquals("Field trip on Friday", edit.findViewById<EditText>(R.id.edt_post_caption).text.toString())
    }

    @Test
    fun photosPickedAfterAFileTakeItsPlaceAndAFileLeftForAVideoIsNotShownAgain() {
        val (_, _, editor) = teachersEditor()
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
        val (doc, video, photo) = listOf("pdf", "mp4", "png").map { File(dir, "pick-${System.nanoTime()}.$it").apply { writeText("x") } }
        fun pick(request: Int, extra: String, file: File) =
                editor.onActivityResult(request, Activity.RESULT_OK, Intent().putStringArrayListExtra(extra, arrayListOf(file.path)))
        // This is the same view model the editor uses, because it is fetched with the editor
        // fragment as owner.
        val viewModel = ViewModelProviders.of(editor)[FeedPostViewModel::class.java]
        // A document is picked, then a video comes back under request code 333. The audiences are
        // then emitted again with their own value.
        pick(editor.REQUEST_FILE, "SELECTED_DOCS", doc)
        pick(333, "SELECTED_PHOTOS", video)
        // The audiences come again, as on coming back to the editor.
        viewModel.audiencesLiveData.run { value = value }
        // The same document is picked again, then a photo. The test expects hasFileLiveData to end
        // false: the photo replaces the document, and the file left from before the video does not
        // show again.
        pick(editor.REQUEST_FILE, "SELECTED_DOCS", doc)
        pick(editor.REQUEST_PHOTO, "SELECTED_PHOTOS", photo)
        assertEquals(false, viewModel.hasFileLiveData.value)
    }
}
