/*
 * Tests the feed's permission rules, the feed type and table names, paging in the local post
 * cache, comment caching, and the mappers that turn server refusals into errors. FeedKit.signIn
 * gives the rule set for a user id and type. The ClassItem with owner 1, named teacher, is
 * compared with one left empty, named member.
 */
package com.oa.v2.school.data.repo.feed

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.CommentItem
import com.oa.v2.school.data.model.CommentItemDao
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.presentation.main.feed.FeedKit
import com.vicpin.krealmextensions.saveAll
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {

    /**
     * Builds a post from its author's id and type, with an optional poll end in epoch seconds.
     */
    private fun post(uid: Long, auth: Int, pollEnd: Long? = null) = FeedItem().apply { this.uid = uid; this.auth = auth; this.pollEnd = pollEnd }

    @Test
    fun theFeedsRulesFollowAuthorshipAdminAndTheClassTeacher() {
        // One hour ahead in seconds; future - 7200 lands an hour in the past, so that poll has
        // closed.
        val future = System.currentTimeMillis() / 1000 + 3600
        val teacher = ClassItem().apply { owner = 1 }
        val member = ClassItem()
        // As 1001 of type 1, a post is editable only when both the author's id and type match.
        // Polls can be voted on only while open and not by their author. News-feed posting and
        // polls are closed to this user, while posting in the member class is open.
        with(FeedKit.signIn(1001, 1)) {
            assertTrue(isEditableNewsFeed(post(1001, 1)))
            assertFalse(isEditableNewsFeed(post(1001, 2)))
            assertFalse(hasMoreNewsFeed(post(2001, 2)))
            assertTrue(isVotableFeed(post(2001, 2, future)))
            assertFalse(isVotableFeed(post(2001, 2, future - 7200)))
            assertFalse(isVotableFeed(post(1001, 1, future)))
            assertFalse(isPinnableClassFeed(post(1001, 1), member))
            assertTrue(canSubmit()!!)
            assertFalse(hasAccessPostingNewsFeed())
            assertTrue(hasAccessPostingClassFeed(member))
            assertTrue(hasNoAccessPoll())
            assertFalse(isDeletableClassFeedComment(Comment().apply { userId = 1002; userType = 1 }, member))
        }
        // As 2001 of type 2, the owned class lets this user act on and delete others' content and
        // see pending posts, but not edit a student's post. Pending posts stay hidden in the class
        // with no owner set.
        with(FeedKit.signIn(2001, 2)) {
            assertTrue(hasMoreClassFeed(post(1002, 1), teacher))
            assertFalse(isEditableClassFeed(post(1002, 1), teacher))
            assertTrue(hasAccessViewFile(post(1002, 1), teacher))
            assertTrue(isDeletableClassFeedComment(Comment().apply { userId = 1002; userType = 1 }, teacher))
            assertTrue(hasAccessPendingPost(teacher))
            assertFalse(hasAccessPendingPost(member))
        }
        // Type 3 may pin any news-feed post and delete any comment.
        with(FeedKit.signIn(3001, 3)) {
            assertTrue(isPinnableNewsFeed(post(2001, 2)))
            assertTrue(isDeletableNewsFeedComments(Comment()))
        }
        // Type 5 cannot post in the member class, unlike type 1.
        assertFalse(FeedKit.signIn(5001, 5).hasAccessPostingClassFeed(member))
    }

    @Test
    fun eachFeedHasItsTypeAndTable() {
        val repo = FeedKit.commentRepo()
        // With no ids the feed is home. A class id gives classfeed and class_<id> whatever the
        // second id is, and the second id alone gives eventfeed and event_<id>.
        assertEquals("home" to "home", repo.getType(null, null) to repo.getTable(null, null))
        assertEquals("classfeed" to "class_301", repo.getType(301, 4) to repo.getTable(301, 4))
        assertEquals("eventfeed" to "event_4", repo.getType(null, 4) to repo.getTable(null, 4))
    }

    @Test
    fun theCacheIsPagedByIdTenAtATimeWithinItsFeed() {
        FeedKit.clearCache()
        // Fifteen home posts and one class post, so the class post must never appear in home
        // pages.
        val posts = (1L..15L).map { FeedItemModel().apply { id = it; table = "home"; idAndTable = "home_$it" } } +
                FeedItemModel().apply { id = 16; table = "class_301"; idAndTable = "class_301_16" }
        posts.saveAll()
        val repo = FeedKit.feedRepo()
        // The first page holds ten posts, highest id first (15 down to 6). Passing 6 returns the
        // ids below it, 5 down to 1, so paging goes by id rather than by count.
        assertEquals((15L downTo 6L).toList(), repo.getFeedItemFromLocal(null, null, 1, 0, null, null).blockingFirst().data!!.map { it.id })
        assertEquals((5L downTo 1L).toList(), repo.getFeedItemFromLocal(null, null, 1, 6, null, null).blockingFirst().data!!.map { it.id })
    }

    @Test
    fun aPostsCommentsReplaceOnlyItsOwnCachedComments() {
        FeedKit.clearCache()
        // The cached comment belongs to post 99. Fetching post 1's comments may replace only post
        // 1's cached comments, so this one stays.
        listOf(CommentItem().apply { id = 10_000; table = "home"; idAndTable = "home_10000"; bulletinId = 99 }).saveAll()
        FeedKit.commentRepo().getCommentsFromRemote(1001, 1, 24, 1, 0, null, null).blockingFirst()
        // commentSpec finds the comment by its idAndTable key.
        assertEquals(10_000L, CommentItemDao().getBy(commentSpec("home_10000"))?.id)
    }

    @Test
    fun refusalsCarryTheServersMessage() {
        // Even with status 1, an empty post-details list becomes an error carrying the server's
        // message.
        PostDetailsMapper().apply(ResponseListAPI(1, emptyList<FeedItemModel>(), "Post not found.")).let {
            Observable.wrap(it).test().assertErrorMessage("Post not found.")
        }
        // CheckTimeMapper fails on status 0 with the server text. On success it passes the data
        // through with an empty message in place of null.
        Observable.wrap(CheckTimeMapper().apply(ResponseAPI(0, null, "The submission date has passed."))).test()
                .assertErrorMessage("The submission date has passed.")
        Observable.wrap(CheckTimeMapper().apply(ResponseAPI(1, 1, null))).test().assertValue { it.data == 1 && it.msg == "" }
        // PinPostMapper turns status 0 into an error with the server's text.
        Observable.wrap(PinPostMapper().apply(ResponseAPI(0, null, "You cannot pin this post."))).test()
                .assertErrorMessage("You cannot pin this post.")
    }
}
