/*
 * Exercises FeedViewModel over the FeedRepoImpl that FeedKit builds, so paging, the Realm cache,
 * the live feed stream, likes, votes, pending posts and submissions pass through Retrofit and
 * Realm. setUp empties Realm before each test, so cache assertions see only what that test loaded.
 * The page helper clears feedItemLiveData and then waits for a SUCCESS value with hasCompleted
 * set. That is how each test reads one page.
 */
package com.oa.v2.school.presentation.main.feed

import com.oa.v2.school.data.model.FeedItemDao
import com.oa.v2.school.data.model.FeedItemModel
import com.oa.v2.school.data.repo.feed.MaxFeedIdSpecification
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.feed.FeedInteractor
import com.oa.v2.school.injected
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.feed.FeedKit.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedViewModelTest {

    @Before
    fun setUp() = FeedKit.clearCache()

    private fun viewModel(uid: Long, type: Int) = FeedKit.signIn(uid, type).let { FeedViewModel(FeedInteractor(FeedKit.feedRepo(), it)).injected(FeedKit.app) }

    private fun FeedViewModel.page(minId: Long = 0L, classItem: ClassItem? = null): List<FeedItem> {
        // Cleared first so the wait below cannot pass on the previous page's value.
        feedItemLiveData.value = null
        getFeedItem(minId, classItem)
        // Both must hold, because callers read hasCompleted straight after a page returns.
        await { feedItemLiveData.value?.status == Status.SUCCESS && hasCompleted.value != null }
        return feedItemLiveData.value!!.data!!
    }

    @Test
    fun theNewsfeedComesInPagesOfTenNewestFirstAndIsCached() {
        val vm = viewModel(2001, 2)
        val first = vm.page()
        assertEquals(10, first.size)
        assertEquals(first.sortedByDescending { it.id }, first)
        assertFalse(vm.hasCompleted.value!!.data!!)
        assertTrue(first.all { it.hasMore && it.editable })

        // The first page's last id is passed as minId, and every item of the next page must be
        // older than it, so minId works as an exclusive upper bound.
        val next = vm.page(first.last().id!!)
        assertTrue(next.isNotEmpty() && next.all { it.id!! < first.last().id!! })
        assertTrue(vm.hasCompleted.value!!.data!!)
        // getBy with MaxFeedIdSpecification must give the newest cached post, which is the top of
        // the first page; getAll must hold exactly the ids of both pages.
        assertEquals(first.first().id, FeedItemDao().getBy(MaxFeedIdSpecification())?.id)
        assertEquals((first + next).map { it.id }.toSet(), FeedItemDao().getAll(MaxFeedIdSpecification()).map { it.id }.toSet())
    }

    @Test
    fun aChangedPostOfThisFeedArrivesLive() {
        val vm = viewModel(1001, 1)
        vm.observeFeedItem(ClassItem().apply { id = 301 })
        Thread.sleep(300) // the repository subscribes on the io thread
        FeedItemModel.send(FeedItemModel().apply { id = 99; table = "home" })
        // Only the model tagged "class_301" should reach feedItemLiveData, since class 301 is
        // observed; the one tagged "home" is expected to be filtered out.
        FeedItemModel.send(FeedItemModel().apply { id = 98; table = "class_301" })
        await { vm.feedItemLiveData.value != null }
        assertEquals(listOf(98L), vm.feedItemLiveData.value!!.data!!.map { it.id })
    }

    @Test
    fun likingAndVotingReachTheServer() {
        val vm = viewModel(5001, 5)
        // Loads the page below id 14 and takes the first post that carries a poll.
        val post = vm.page(14).first { !it.poll.isNullOrEmpty() }
        val likes = post.likes!!
        // isLiked is set to "1" before likeFeedItem, and the count is then expected to rise by
        // exactly one on the same item object.
        post.isLiked = "1"
        vm.likeFeedItem(post)
        await { vm.isLikingLiveData.value == false }
        assertEquals(likes + 1, post.likes)

        vm.feedItemLiveData.value = null
        // vote = 0 on the first choice; the expected isVoted list [1, 0] marks only that choice,
        // and the post stays votable.
        vm.addVote(post, post.poll!!.first(), vote = 0)
        await { vm.feedItemLiveData.value != null }
        assertEquals(listOf(1, 0), post.poll!!.map(Poll::isVoted))
        assertTrue(post.votable)
    }

    @Test
    fun aClassFeedShowsItsPostsAndTheTeachersPendingOnes() {
        val teacher = viewModel(2001, 2)
        val rizal = ClassItem().apply { id = 301; owner = 1 }
        assertTrue(teacher.page(classItem = rizal).all { it.classId == 301L && it.pinnable })
        // The teacher has pending-post access and every pending post has status 0; a type-1 user
        // asking about the same class gets an error instead.
        assertTrue(teacher.hasAccessPendingPost(rizal))
        teacher.getPendingFeedItem(301)
        await { teacher.pendingFeedItemLiveData.value != null }
        assertTrue(teacher.pendingFeedItemLiveData.value!!.data!!.all { it.status == 0 })

        val student = viewModel(1002, 1)
        student.getPendingFeedItem(301)
        await { student.pendingFeedItemLiveData.value != null }
        assertEquals("Only the teacher can see pending posts.", student.pendingFeedItemLiveData.value!!.error?.message)
    }

    @Test
    fun aStudentChecksTheDeadlineSubmitsAndSeesTheRemarks() {
        val vm = viewModel(1001, 1)
        val posts = vm.page(classItem = ClassItem().apply { id = 301 })
        val summary = posts.first { it.id == 6L }
        assertEquals(1, summary.gradeStatus)

        vm.checkTime(301, "classfeed", summary)
        await { vm.hasValidDate.value != null }
        assertEquals(Status.SUCCESS, vm.hasValidDate.value!!.status)

        // An empty attachment list, so the submission carries only its text.
        vm.submitFile(summary, 301, arrayListOf(), "My summary, again")
        await { vm.hasSubmitted.value == true }

        vm.getRemarks(summary, 301)
        await { vm.remarksLiveData.value != null }
        assertEquals(listOf("95"), vm.remarksLiveData.value!!.data!!.map { it.grade })
    }

    @Test
    fun aPostWithoutASubmissionRequestTakesNone() {
        val vm = viewModel(1001, 1)
        // A bare FeedItem with id 1 has no submission request, so checkTime reports an error
        // rather than SUCCESS.
        vm.checkTime(301, "classfeed", FeedItem().apply { id = 1 })
        await { vm.hasValidDate.value != null }
        assertEquals("This post takes no submissions.", vm.hasValidDate.value!!.error?.message)
    }
}
