/*
 * Exercises the feed's secondary screens in a running MainActivity: pending posts, pinning, photos
 * and viewers, deleting a post from its notification, and opening files and videos. startScreens
 * runs before each test and releaseMqtt after it. Data is created and checked on the server
 * through the feed API (post, feed), while the UI is driven through main, screen, row and choose.
 * screen waits for a fragment by tag before returning it, row scrolls the list until a post's row
 * is laid out, and choose picks a popup item by its title. Texts carry System.nanoTime() so posts
 * left by earlier runs never match.
 */
package com.oa.v2.school.presentation.main.feed

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.R
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.FeedModule
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.FileItem
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.controller.FeedFileClickListener
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.presentation.notif.feed.NotifFeedFragment
import com.oa.v2.school.presentation.shared.photo_view.PhotoViewPagerFragment
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.startScreens
import com.oa.v2.school.waitFor
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The feed's other screens in the running app: pending posts, a post's photos, viewers, deleting a post from its
 * notification, and opening a post's file or video.
 */
@RunWith(RobolectricTestRunner::class)
class FeedExtrasTest {

    private val app = RuntimeEnvironment.getApplication() as AppDelegate
    /**
     * The API is called directly to seed posts and to read the server's feed, without going
     * through the UI.
     */
    private val api = FeedKit.feedAPI()

    @Before
    fun setUp() = startScreens(app)

    @After
    fun release() = releaseMqtt(app)

    private fun main(username: String, password: String): MainActivity {
        logIn(app, username, password)
        return Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    }

    /**
     * The tag defaults to the fragment's simple class name, while tabs are looked up by tags such
     * as tab0. The fragment must become visible before the cast.
     */
    private inline fun <reified F : Fragment> MainActivity.screen(tag: String = F::class.java.simpleName): F {
        assertTrue(waitFor { supportFragmentManager.findFragmentByTag(tag)?.isVisible == true })
        return supportFragmentManager.findFragmentByTag(tag) as F
    }

    private fun RecyclerView.posts() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.txt_feed_post)?.text?.toString() }

    /** The post's row, scrolled into view (waiting for it to load). */
    private fun RecyclerView.row(post: String): View {
        // Each position is scrolled to and the main looper idled so the row at that position gets
        // laid out. any stops at the first position where the post is on screen. waitFor repeats
        // the whole scan while the feed is still loading. The lookup after it then finds the row
        // among the children bound by that last scroll.
        assertTrue(waitFor {
            (0 until adapter!!.itemCount).any { i ->
                scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                post in posts()
            }
        })
        return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.txt_feed_post)?.text?.toString() == post }
    }

    /**
     * The item is matched by title, not by position, so the test does not depend on where the item
     * sits in the menu.
     */
    private fun choose(label: String) = ShadowPopupMenu.getLatestPopupMenu().menu.run {
        performIdentifierAction((0 until size()).map { getItem(it) }.first { it.title == label }.itemId, 0)
    }

    /**
     * The scope is home when no class id is given and classfeed otherwise. blockingFirst waits for
     * the response, and data!! fails the test if the server returned no data.
     */
    private fun post(uid: Int, type: Int, text: String, classId: Long? = null, link: String? = null) =
            api.postFeed(uid, type, if (classId == null) "home" else "classfeed", "Newsfeed", "addPost", "Dashboard", 24, null, text, link,
                    null, null, null, classId, null, null, null, null).blockingFirst().data!!

    /**
     * The last argument, 0, is the paging cursor for the first page, as in FeedFragmentTest's
     * newsfeed helper.
     */
    private fun feed(uid: Long, type: Int, classId: Long?) = api.getFeedItems("Newsfeed", "Dashboard", "displayPost", type, 24, uid,
            if (classId == null) "home" else "classfeed", "oa_disk001", classId, null, 0).blockingFirst().data!!

    @Test
    fun theTeacherApprovesOnePendingPostAndDeclinesAnother() {
        val (yes, no) = listOf("Approve me ${System.nanoTime()}", "Decline me ${System.nanoTime()}")
        // Both posts are written as uid 1002, type 1 into class 301, so they wait for review by
        // the account that logs in next.
        listOf(yes, no).forEach { post(1002, 1, it, 301) }
        val main = main("ben.santos@school.example", "teacher123")
        main.navigator.goTo(ScreenKeys.CLASS_FEED, ClassItem().apply { id = 301; className = "Grade 7 - Rizal"; owner = 1 })
        // The pending-post action is handed to onOptionsItemSelected through a RoboMenuItem,
        // without opening the options menu.
        main.screen<FeedFragment>().onOptionsItemSelected(RoboMenuItem(R.id.menu_pending_post))
        // The pending screen's root view is the list itself.
        val list = main.screen<PendingFeedFragment>().requireView() as RecyclerView

        list.row(yes).findViewById<View>(R.id.imgbtn_feed_more).performClick()
        choose("Approve")
        assertTrue(waitFor { yes !in list.posts() })
        list.row(no).findViewById<View>(R.id.imgbtn_feed_more).performClick()
        choose("Decline")
        assertTrue(waitFor { no !in list.posts() })
        // The class feed read as uid 2001, type 2 must hold the approved post but not the declined
        // one.
        val classFeed = feed(2001, 2, 301).map { it.post }
        assertTrue(yes in classFeed && no !in classFeed)
    }

    @Test
    fun theClassTeacherPinsAPostFromItsMenuThenUnpinsIt() {
        val text = "Pin me ${System.nanoTime()}"
        post(2001, 2, text, 301)
        val main = main("ben.santos@school.example", "teacher123")
        main.navigator.goTo(ScreenKeys.CLASS_FEED, ClassItem().apply { id = 301; className = "Grade 7 - Rizal"; owner = 1 })
        val list = main.screen<FeedFragment>().requireView().findViewById<RecyclerView>(R.id.rcv_home_feed)
        // The same menu is used twice. Pin must make the server report pinned 1, then Unpin must
        // make it report 0. The row is found again on each pass.
        listOf("Pin" to 1, "Unpin" to 0).forEach { (label, pinned) ->
            list.row(text).findViewById<View>(R.id.imgbtn_feed_more).performClick()
            choose(label)
            assertTrue(waitFor { feed(2001, 2, 301).first { it.post == text }.pinned == pinned })
        }
    }

    @Test
    fun tappingAPostsPhotoOpensItsPhotosThenItsViewsListTheUserAmongThem() {
        val main = main("2024-0002", "student456")
        val list = main.screen<FeedFragment>("tab0").requireView().findViewById<RecyclerView>(R.id.rcv_home_feed)
        list.row("Reminder: ID photos on Friday.").findViewById<View>(R.id.img_feed_image).performClick()
        val pager = main.screen<PhotoViewPagerFragment>().requireView().findViewById<ViewPager>(R.id.photo_view_pager)
        // The pager opens on the first of the post's two photos.
        assertEquals(0 to 2, pager.currentItem to pager.adapter!!.count)
        main.onBackPressed()
        // Back must remove the photo pager before the views counter on the same row is tapped.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("PhotoViewPagerFragment") == null })
        list.row("Reminder: ID photos on Friday.").findViewById<View>(R.id.txt_feed_views).performClick()
        val viewers = main.screen<CounterViewFragment>().requireView() as ListView
        // The viewers screen is a ListView whose adapter items are plain name strings.
        assertTrue(waitFor { viewers.adapter?.run { (0 until count).any { getItem(it) == "Dan Cruz" } } == true })
        assertEquals("Viewers", main.txt_tlbar_main.text.toString())
    }

    @Test
    fun theAuthorDeletesAPostFromItsNotification() {
        val text = "To delete ${System.nanoTime()}"
        val id = post(2001, 2, text).id
        val notifAPI = FeedModule.notifAPI(AppModule().retrofit(app, AppModule().gson()))
        // Notification ids 1 to 1000 are read as uid 2001 until one's content is the new post.
        // first throws if none matches, which fails the test.
        val notifId = (1L..1000L).first { notifAPI.getNotifContents("Notification", "GlobalNotif", "getNotificationContents", 2001, 2, 24, it)
                .blockingFirst().data?.id == id }
        val main = main("ben.santos@school.example", "teacher123")
        main.navigator.goTo(ScreenKeys.NOTIF_CONTENT, 10, notifId)
        val content = main.screen<NotifFeedFragment>()
        content.requireView().findViewById<RecyclerView>(R.id.rcv_notif_feed).row(text).findViewById<View>(R.id.imgbtn_feed_more).performClick()
        choose("Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the delete is confirmed in the dialog, the notification screen shows its empty
        // view.
        assertTrue(waitFor { content.requireView().findViewById<View>(R.id.notif_lnl_empty_notif).visibility == View.VISIBLE })
        // The post is also gone from the author's home feed on the server.
        assertTrue(feed(2001, 2, null).none { it.id == id })
    }

    @Test
    fun aFileOpensInAViewerAYouTubeLinkPlaysInItsRowAndAVideoOpensItsPlayer() {
        val text = "Watch this ${System.nanoTime()}"
        post(2001, 2, text, 302, "https://www.youtube.com/watch?v=dQw4w9WgXcQ")
        val main = main("ben.santos@school.example", "teacher123")
        val list = main.screen<FeedFragment>("tab0").requireView().findViewById<RecyclerView>(R.id.rcv_home_feed)
        list.row("Faculty meeting at 3 PM; the memo is attached.").findViewById<View>(R.id.txt_feed_file).performClick()
        // Tapping a file row starts an ACTION_VIEW intent whose address ends with the file's path.
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertTrue(pdf.data.toString().endsWith("/files/memo.pdf"))

        main.navigator.goTo(ScreenKeys.CLASS_FEED, ClassItem().apply { id = 302; className = "Science 7" })
        val science = main.screen<FeedFragment>().requireView().findViewById<RecyclerView>(R.id.rcv_home_feed)
        // A post with a video link plays in its own row: the row's player is cued with the link's
        // video id, and no activity is started.
        assertTrue(waitFor { science.row(text).findViewById<YouTubePlayerView>(R.id.ytp_feed_video).youTubePlayer.cuedVideoId == "dQw4w9WgXcQ" })
        science.row("Lab safety video.").findViewById<View>(R.id.txt_feed_video).performClick()
        val video = shadowOf(main).nextStartedActivity
        assertEquals("video/*", video.type)
        assertTrue(video.data.toString().endsWith("/files/lab.mp4"))
    }

    @Test
    fun aDocumentWithItsOwnQueryReachesTheViewerWhole() {
        val main = main("ben.santos@school.example", "teacher123")
        val address = "http://127.0.0.1:8780/files/notes.docx?v=2&dl=1#page=3"
        // The listener is built by hand with an item holding one file, and onClick gets a null
        // view.
        FeedFileClickListener(main.screen<FeedFragment>("tab0"), FeedItem().apply { files = listOf(FileItem().apply { file = address }) }, main).onClick(null)
        // The whole address, with its own query and fragment, must come back from the url
        // parameter. That means its ? and & are encoded into the outer address and do not split
        // it.
        assertEquals(address, shadowOf(main).nextStartedActivity.data.getQueryParameter("url"))
    }
}
