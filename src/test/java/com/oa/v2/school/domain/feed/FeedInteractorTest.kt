/*
 * Runs FeedInteractor against FeedKit's feed repository and API for users signed in through
 * FeedKit. clearCache empties the local feed before each test. Posts made with newPost go straight
 * to the API, so the interactor only has them once it fetches a feed.
 */
package com.oa.v2.school.domain.feed

import com.oa.v2.school.data.api.FeedAPI
import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.repo.feed.MaxFeedIdSpecification
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.presentation.main.feed.FeedKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedInteractorTest {

    @Before
    fun setUp() = FeedKit.clearCache()

    /**
     * Signs in the given uid and type and hands those preferences to a new interactor.
     */
    private fun interactor(uid: Long, type: Int) = FeedInteractor(FeedKit.feedRepo(), FeedKit.signIn(uid, type))

    /** A new post by the user, straight through the API. */
    private fun newPost(api: FeedAPI, uid: Int, type: Int, classId: Long?) =
            api.postFeed(uid, type, if (classId == null) "home" else "classfeed", "Newsfeed", "addPost", "Dashboard", 24, null, "A post",
                    null, null, null, null, classId, null, null, null, null).blockingFirst().data!!

    @Test
    fun theAuthorDeletesAPostAndItLeavesTheCache() {
        val post = newPost(FeedKit.feedAPI(), 2001, 2, null)
        val ben = interactor(2001, 2)
        // blockingLast waits for the final emission, which comes after the fetched feed is cached.
        ben.getFeedItem(0, null, null).blockingLast()
        // The newest cached post is the one just made.
        assertEquals(post.id, FeedItemDao().getBy(MaxFeedIdSpecification())?.id)

        // Another user is refused with the server's message.
        interactor(1001, 1).deleteFeed(post.id, null, null).test().await().assertErrorMessage("You cannot delete this post.")
        ben.deleteFeed(post.id, null, null).test().await().assertValue { it.msg == "Post deleted." }
        // Deleting the post removes it from the cache too.
        assertTrue(FeedItemDao().getAll(MaxFeedIdSpecification()).none { it.id == post.id })
    }

    @Test
    fun onlyTheClassTeacherPinsAndApprovesPendingPosts() {
        interactor(2001, 2).pinPost(303, null, 9, 1).test().await().assertValue { it.msg == "Post pinned." }
        interactor(1002, 1).pinPost(303, null, 9, 0).test().await().assertErrorMessage("You cannot pin this post.")

        val pending = newPost(FeedKit.feedAPI(), 1002, 1, 301)
        // A student's class post starts pending, with status 0.
        assertEquals(0, pending.status)
        val teacher = interactor(2001, 2)
        assertTrue(teacher.getPendingFeedItem(301).blockingFirst().data!!.any { it.id == pending.id })
        teacher.actionPendingPost(pending.id, 301, 1).test().await().assertValue { it.msg == "Post approved." }
        val feed = teacher.getFeedItem(0, ClassItem().apply { id = 301 }, null).blockingLast()
        // Once approved, the post is in class 301's feed.
        assertTrue(feed.data!!.any { it.id == pending.id })
    }

    @Test
    fun viewingAttachmentsCountsTheViewer() {
        val viewers = interactor(1001, 1).previewAttachments("home", 2, "1", null).blockingFirst().data!!
        // Opening the attachments adds the viewer to the list.
        assertTrue(viewers.users!!.any { it.uid == 1001L })
        val likers = interactor(1001, 1).previewAttachments("home", 1, "0", null).blockingFirst().data!!
        // The count matches the number of users listed.
        assertEquals(likers.count, likers.users!!.size)
    }

    @Test
    fun aNotificationOpensItsPostAndClass() {
        val ana = interactor(1001, 1)
        assertEquals(1L, ana.getNotifFeed(1).blockingFirst().data!!.id)
        val notif = ana.getNotifClassFeed(2).blockingFirst().data!!
        assertEquals(301L, notif.class_item?.id)
        assertEquals(6L, notif.feed_item?.id)
        // The student cannot open the class post's file.
        assertTrue(notif.feed_item!!.hasAccessViewFile.not())
        // The author opens his own newsfeed post from its notification.
        assertTrue(interactor(2001, 2).getNotifFeed(1).blockingFirst().data!!.hasAccessViewFile)
        // An unknown notification id ends in an error carrying the server's message.
        ana.getNotifFeed(404).test().await().assertErrorMessage("Notification not found.")
    }
}
