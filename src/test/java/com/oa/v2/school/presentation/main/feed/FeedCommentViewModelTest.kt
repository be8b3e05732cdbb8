/*
 * Tests FeedCommentViewModel without any views. Each test signs in through FeedKit and builds the
 * view model over FeedCommentInteractor and FeedKit's comment repository. It then calls the view
 * model's methods and polls its LiveData with await. FeedKit.clearCache runs before every test.
 * The last test skips the view model and calls the repository's delete and local-read methods
 * directly to check who may delete.
 */
package com.oa.v2.school.presentation.main.feed

import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.feed.FeedCommentInteractor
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
class FeedCommentViewModelTest {

    @Before
    fun setUp() = FeedKit.clearCache()

    /**
     * signIn runs first, and its result goes to the interactor together with a fresh comment
     * repository. injected then wires the view model to the application.
     */
    private fun viewModel(uid: Long, type: Int) = FeedKit.signIn(uid, type).let { FeedCommentViewModel(FeedCommentInteractor(FeedKit.commentRepo(), it)).injected(FeedKit.app) }

    @Test
    fun commentsAreListedAddedPagedAndEdited() {
        val vm = viewModel(1002, 1)
        val rizal = ClassItem().apply { id = 301 }
        vm.getComments(10, classItem = rizal)
        await { vm.hasCompleted.value != null }
        // Before any comment is added, the first load for class 301 finishes with an empty list.
        assertTrue(vm.feedCommentLiveData.value!!.data!!.isEmpty())

        (1..6).forEach { n ->
            vm.feedCommentLiveData.value = null
            // The value is set to null before each add, so the await waits for this add's own
            // result and not the previous one.
            vm.addComment(10, "Comment $n", 301)
            await { vm.feedCommentLiveData.value != null }
        }
        val mine = vm.feedCommentLiveData.value!!.data!!
        assertEquals(6, mine.size)
        assertTrue(mine.all { it.editable && it.deletable })

        vm.getComments(10, classItem = rizal)
        // A reload shows 5 of the 6 comments with hasCompleted false, so more remain. The smallest
        // id shown is then passed as the paging argument, which brings the list to all 6.
        await { vm.feedCommentLiveData.value?.status == Status.SUCCESS && vm.feedCommentLiveData.value?.data?.size == 5 }
        assertFalse(vm.hasCompleted.value!!)
        val oldest = vm.feedCommentLiveData.value!!.data!!.minOf { it.id!! }
        vm.getComments(10, oldest, rizal)
        await { vm.feedCommentLiveData.value?.data?.size == 6 }

        vm.feedCommentLiveData.value = null
        // The value is cleared before the update so the await waits for the update's result.
        vm.updateComment(10, oldest, "Comment 1, edited", 301)
        await { vm.feedCommentLiveData.value != null }
        assertEquals("Comment 1, edited", vm.feedCommentLiveData.value!!.data!!.first { it.id == oldest }.comment)
    }

    @Test
    fun onlyTheAuthorEditsAndABlankEditIsRefused() {
        val vm = viewModel(1001, 1)
        // A comment of one space is refused with the empty-comment error.
        vm.updateComment(1, 1, " ")
        await { vm.errorLiveData.value != null }
        assertEquals("Your comment is empty.", vm.errorLiveData.value)

        val other = viewModel(1002, 1)
        other.getComments(1)
        await { other.feedCommentLiveData.value?.data?.any { it.id == 1L } == true }
        // Comment 1 loads for uid 1002 but is not marked editable for that user.
        assertFalse(other.feedCommentLiveData.value!!.data!!.first { it.id == 1L }.editable)
    }

    @Test
    fun theTeacherDeletesAStudentsComment() {
        val repo = FeedKit.commentRepo()
        val added = repo.addComment(1002, 1, 1, 6, "To be removed", 301, null).blockingFirst().data!!
        // Both deletes target the comment added by uid 1002. The request as uid 1001, type 1 fails
        // with the error message, and the one as uid 2001, type 2 succeeds.
        repo.deleteComment(1001, 1, 1, 6, added.id, 301, null).test().await().assertErrorMessage("You cannot delete this comment.")
        repo.deleteComment(2001, 2, 1, 6, added.id, 301, null).test().await().assertValue { it.msg == "Comment deleted." }
        assertTrue(repo.getCommentsFromLocal(2001, 2, 1, 6, 0, 301, null).blockingFirst().data!!.none { it.id == added.id })
    }
}
