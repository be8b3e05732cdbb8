/*
 * Drives the comment screen for one post from start to finish in Robolectric. It signs in, opens
 * the screen through the navigator and rebuilds its view. It then lists, adds and edits comments
 * and checks what two back presses do. Every check reads the activity's fragment manager, the
 * fragment's views or its commentsList. Results arrive asynchronously, so each UI check polls with
 * waitFor instead of asserting at once.
 */
package com.oa.v2.school.presentation.main.feed

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oa.v2.school.R
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.common.isVisible
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.logIn
import com.oa.v2.school.presentation.common.ScreenKeys
import com.oa.v2.school.presentation.main.MainActivity
import com.oa.v2.school.waitFor
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPopupMenu

/**
 * A post's comments opened from the shell (FEED_COMMENT) against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class FeedCommentViewFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads txt_comment from each laid-out child in display order. mapNotNull drops children
     * without that view, so only comment rows that are on screen are returned.
     */
    private fun RecyclerView.rows() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.txt_comment)?.text?.toString() }

    @Test
    fun commentsAreListedAddedEditedAndBackClosesTheEditThenTheScreen() {
        // The login state is reset, the service bound and the user logged in before the activity
        // is built, because setup() runs the activity's lifecycle immediately.
        FakeLoginAPI.signedOut(app)
        bindMqttService(app)
        logIn(app, "2024-0001", "student123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigator.goTo(ScreenKeys.FEED_COMMENT, 0, 1L)
        // The fragment is looked up by its tag once it is visible. The same tag is used again at
        // the end to check that the screen is gone.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedCommentViewFragment")?.isVisible == true })
        val fragment = main.supportFragmentManager.findFragmentByTag("FeedCommentViewFragment") as FeedCommentViewFragment
        // The view is made again, as on coming back from the back stack.
        main.supportFragmentManager.run { beginTransaction().detach(fragment).commitNow(); beginTransaction().attach(fragment).commitNow() }
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rcv_feed_comment)
        assertEquals("Comments", main.txt_tlbar_main.text.toString())
        // This uses equality, so the post must show exactly this one comment before anything is
        // added.
        assertTrue(waitFor { list.rows() == listOf("Thank you, sir!") })

        view.findViewById<EditText>(R.id.edt_feed_comment).setText("See you in class")
        // The send button is only expected to show once the field has text, so the click comes
        // after this wait.
        assertTrue(waitFor { view.findViewById<android.view.View>(R.id.imgbtn_comment_send).isVisible })
        view.findViewById<android.view.View>(R.id.imgbtn_comment_send).performClick()
        assertTrue(waitFor { list.rows() == listOf("Thank you, sir!", "See you in class") })

        // onMore is called directly with the comment's entry from commentsList. The popup it opens
        // is the latest one ShadowPopupMenu records, and its first item opens the edit panel
        // filled with the comment's text.
        fragment.onMore(list, fragment.commentsList.first { it.comment == "See you in class" })
        ShadowPopupMenu.getLatestPopupMenu().menu.run { performIdentifierAction(getItem(0).itemId, 0) }
        val panel = view.findViewById<android.view.View>(R.id.rl_comments)
        val edit = view.findViewById<EditText>(R.id.edt_comment_update)
        assertTrue(waitFor { panel.isVisible && edit.text.toString() == "See you in class" })
        // A single space counts as blank. The panel check after the click is immediate, because a
        // refused update leaves the panel open.
        edit.setText(" ")
        view.findViewById<TextView>(R.id.btn_update).performClick()
        assertTrue(panel.isVisible)
        edit.setText("See you in class at 9")
        view.findViewById<TextView>(R.id.btn_update).performClick()
        // The check uses contains here: the edited text must be in the list, and the panel closing
        // shows that the update was accepted.
        assertTrue(waitFor { list.rows().contains("See you in class at 9") && !panel.isVisible })

        fragment.onMore(list, fragment.commentsList.first { it.comment == "See you in class at 9" })
        ShadowPopupMenu.getLatestPopupMenu().menu.run { performIdentifierAction(getItem(0).itemId, 0) }
        assertTrue(waitFor { panel.isVisible })
        // The first back press only closes the open edit panel and leaves the fragment visible.
        // The second removes the fragment but not the activity, which is back on the newsfeed
        // title.
        main.onBackPressed()
        assertTrue(waitFor { !panel.isVisible })
        assertTrue(fragment.isVisible)
        main.onBackPressed()
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("FeedCommentViewFragment") == null })
        assertFalse(main.isFinishing)
        assertEquals("Newsfeed", main.txt_tlbar_main.text.toString())
    }
}
