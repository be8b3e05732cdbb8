/*
 * Loads the post a notification points to and keeps one copy of it, feedItem. Every later action
 * changes that copy in place, then hands it out again. Comments are merged into the copy by id and
 * sorted ascending, so a reloaded or edited comment replaces its old entry instead of appearing
 * twice. Other results go to their own LiveData. onRequestStart and onRequestError turn request
 * types into loading flags, progress and error states.
 */
package com.oa.v2.school.presentation.notif.feed

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.weaken
import com.oa.v2.school.data.common.Status as UploadStatus
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.feed.FeedCommentUseCases
import com.oa.v2.school.domain.feed.FeedUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.SingleLiveData
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * The post a notification is about (newsfeed or class post) and what NotifFeedFragment does with
 * it, as the feed does. singleFeedLiveData carries the post again after each change, its comments
 * oldest first; a class post first sends its class through classFeedLiveData.
 */
class NotifFeedViewModel @Inject constructor(private val feedUseCases: FeedUseCases,
                                             private val feedCommentUseCases: FeedCommentUseCases) : BaseViewModel(), ResultCallback {

    val singleFeedLiveData = MutableLiveData<Response<FeedItem>>()
    val classFeedLiveData = MutableLiveData<Response<ClassItem>>()
    val postDetailsLiveData = SingleLiveData<Response<FeedItem>>()
    /**
     * True from the start of a like request until its reply or error.
     */
    val isLikingLiveData = MutableLiveData<Boolean>()
    /**
     * Becomes true once a comment page with fewer than 5 comments arrives.
     */
    val hasCompeleteComment = MutableLiveData<Response<Boolean>>()
    /**
     * CHECK_TIME's result: the server's number (0 when it sends none), or the error.
     */
    val hasValidDate = SingleLiveData<Response<Int>>()
    val voteErrorData = SingleLiveData<String>()
    val errorMessage = MutableLiveData<String>()
    val scrollComment = SingleLiveData<Boolean>()
    /**
     * Set to true together with errorMessage when the post can't be loaded.
     */
    val errorData = MutableLiveData<Boolean>()
    val hasDeletedPost = MutableLiveData<Boolean>()

    /**
     * Stays null until the first good reply; until then post() and put() do nothing.
     */
    private var feedItem: FeedItem? = null
    /**
     * Only getNotifClassFeed sets this, and addComment and updateComment send it only when given a
     * classId.
     */
    private var classItem: ClassItem? = null

    fun getNotifFeed(notifID: Long) {
        fetch(feedUseCases.getNotifFeed(notifID), RequestType.NOTIF_CONTENT, weaken(this)) { show(it) }
    }

    fun getNotifClassFeed(notifID: Long) {
        fetch(feedUseCases.getNotifClassFeed(notifID), RequestType.NOTIF_CONTENT, weaken(this)) {
            classItem = it.data?.class_item
            // The class is sent out before the post is shown.
            if (classItem != null) classFeedLiveData.value = Response.success(classItem)
            // The reply is rewrapped so its post goes through the same checks as a newsfeed reply;
            // a missing feed_item counts as a gone post.
            show(Response(it.status, it.data?.feed_item, it.error, it.msg))
        }
    }

    /**
     * A reply without a post (an empty one) means the post is gone.
     */
    private fun show(response: Response<FeedItem>) {
        // Example: a SUCCESS reply whose post has a null id goes to onRequestError as
        // NOTIF_CONTENT, carrying the reply's error or a Throwable made from its msg.
        val item = response.data?.takeIf { response.status == Status.SUCCESS && it.id != null }
                ?: return onRequestError(RequestType.NOTIF_CONTENT, response.error ?: Throwable(response.msg))
        // Sorted by id ascending, the order put() keeps for later merges.
        feedItem = item.apply { comments = comments?.sortedBy { it.id } }
        post()
    }

    private fun post() {
        feedItem?.let { singleFeedLiveData.value = Response.success(it) }
    }

    private fun put(comment: Comment) {
        // Example: comments [3, 5] plus an edited 5 gives [3, 5] with the new text; a new 7 gives
        // [3, 5, 7]. sortedBy puts null ids first.
        feedItem?.apply { comments = (comments.orEmpty().filter { it.id != comment.id } + comment).sortedBy { it.id } }
    }

    fun getPostDetails(feedItem: FeedItem, classItem: ClassItem? = null) {
        // The reply goes straight out, error replies included, and feedItem is not changed.
        fetch(feedUseCases.getPostDetails(classItem, feedItem.id), RequestType.POST_DETAILS, weaken(this)) {
            postDetailsLiveData.value = it
        }
    }

    fun deletePost(feedItem: FeedItem, classId: Long? = null) {
        fetch(feedUseCases.deleteFeed(feedItem.id, classId, null), RequestType.DELETE_POST, weaken(this)) {
            if (it.status == Status.SUCCESS) hasDeletedPost.value = true else errorLiveData.value = it.msg
        }
    }

    /**
     * Sends the like as the post now shows it: the screen flips isLiked before calling.
     */
    fun likeFeedItem(feedItem: FeedItem, classId: Long? = null) {
        // Sends true when isLiked is "1", the state the screen has already set.
        fetch(feedUseCases.likeFeed(feedItem.id, feedItem.isLiked == "1", classId, null), RequestType.LIKE_FEED, weaken(this)) {
            isLikingLiveData.value = false
            // Only likes changes, on the object passed in, and nothing is posted; a reply without
            // a count keeps the old count.
            feedItem.likes = it.data?.likes ?: feedItem.likes
        }
    }

    fun addVote(feedItem: FeedItem, poll: Poll, classId: Long? = null) {
        fetch(feedUseCases.addVote(classId, null, feedItem.id, poll.id), RequestType.ADD_VOTE, weaken(this)) {
            if (it.status == Status.SUCCESS) {
                // The passed object takes the server's poll; the stored post is then sent out
                // again.
                feedItem.poll = it.data
                post()
            } else voteErrorData.value = it.msg ?: ""
        }
    }

    fun previewAttachment(type: String, pid: Long?, logType: String, cId: Long? = null) {
        // The result is ignored, and onRequestError drops this type's errors.
        fetch(feedUseCases.previewAttachments(type, pid, logType, cId), RequestType.PREVIEW_ATTACHMENT, weaken(this)) { }
    }

    fun checkTime(classId: Long?, type: String, feedItem: FeedItem) {
        fetch(feedUseCases.getCheckTime(type, classId, feedItem.id), RequestType.CHECK_TIME, weaken(this)) {
            hasValidDate.value = Response(it.status, it.data ?: 0, it.error, it.msg)
        }
    }

    fun submitFile(feedItem: FeedItem?, classId: Long?, files: ArrayList<String>, content: String) {
        fetch(feedUseCases.submitFile(feedItem?.id, classId, content, files), RequestType.SUBMIT_FILE, weaken(this)) {
            // Progress clears on any report that isn't NEXT, including one whose data isn't
            // UploadData.
            if ((it.data as? UploadData)?.status != UploadStatus.NEXT) progressLiveData.value = null
        }
    }

    /**
     * The comments below minId, 5 at a time: a shorter page is the last.
     */
    fun getComments(bulletinId: Long, minId: Long, classItem: ClassItem? = null) {
        fetch(feedCommentUseCases.getComments(bulletinId, minId, classItem, null), RequestType.COMMENTS, weaken(this)) {
            if (it.status == Status.SUCCESS) {
                // Example: a page of 3 gives true; a page of exactly 5 gives false, so one more
                // request can come back empty.
                hasCompeleteComment.value = Response.success((it.data?.size ?: 0) < 5)
                it.data?.forEach { comment -> put(comment) }
            }
            // The post is sent out on any reply, so the screen rebuilds from the current post.
            post()
        }
    }

    fun addComment(bulletinId: Long, message: String, classId: Long? = null) {
        // classId only decides whether the stored class is sent; its own value is not passed on.
        fetch(feedCommentUseCases.addComment(bulletinId, message, classId?.let { classItem }, null), RequestType.ADD_COMMENT, weaken(this)) {
            it.data?.let { comment ->
                put(comment)
                // The count is raised locally, so the load-earlier check in NotifFeedController
                // compares against the new total.
                feedItem?.apply { commentCount = (commentCount ?: 0) + 1 }
            }
            post()
            // The scroll fires after every reply, even one without a comment.
            scrollComment.value = true
        }
    }

    fun updateComment(bulletinId: Long, commentId: Long?, message: String, classId: Long? = null) {
        fetch(feedCommentUseCases.updateComment(bulletinId, commentId, message, classId?.let { classItem }, null), RequestType.UPDATE_COMMENT, weaken(this)) {
            // An edit replaces the comment by id and leaves commentCount as it was.
            it.data?.let { comment -> put(comment) }
            post()
        }
    }

    override fun onRequestStart(requestType: RequestType) {
        when (requestType) {
            RequestType.LIKE_FEED -> isLikingLiveData.value = true
            // This progress stays until submitFile's reply, or its error, clears it.
            RequestType.SUBMIT_FILE -> progressLiveData.value = Progress("Submitting...", true, false)
            else -> { }
        }
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        when (requestType) {
            RequestType.NOTIF_CONTENT -> {
                errorMessage.value = error.message
                errorData.value = true
            }
            RequestType.LIKE_FEED -> isLikingLiveData.value = false
            RequestType.ADD_VOTE -> voteErrorData.value = error.message ?: ""
            RequestType.CHECK_TIME -> hasValidDate.value = Response.error(error)
            // A failed comment page still sends the post out again, as the success path does.
            RequestType.COMMENTS -> post()
            RequestType.PREVIEW_ATTACHMENT -> { }
            else -> {
                // SUBMIT_FILE is handled here: its progress clears and its message goes to
                // errorLiveData, like every other unlisted type.
                if (requestType == RequestType.SUBMIT_FILE) progressLiveData.value = null
                errorLiveData.value = error.message
            }
        }
    }
}
