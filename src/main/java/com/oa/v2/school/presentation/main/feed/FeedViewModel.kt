package com.oa.v2.school.presentation.main.feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.weaken
import com.oa.v2.school.data.common.Status as UploadStatus
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.FeedItem
import com.oa.v2.school.domain.entity.File
import com.oa.v2.school.domain.entity.LogCounter
import com.oa.v2.school.domain.entity.Poll
import com.oa.v2.school.domain.entity.Remarks
import com.oa.v2.school.domain.feed.FeedUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * One feed's posts (the newsfeed, a class's or an event's) and what the feed screens and the
 * submission screen do with them. Pages hold 10 posts: a shorter page from the server is the last.
 */
class FeedViewModel @Inject constructor(private val feedUseCases: FeedUseCases) : BaseViewModel(), ResultCallback {

    /**
     * Each page (cached, then from the server) and each post that changed since.
     */
    val feedItemLiveData = MutableLiveData<ResponseList<FeedItem>>()
    val pendingFeedItemLiveData = MutableLiveData<ResponseList<FeedItem>>()
    val postDetailsLiveData = SingleLiveData<Response<FeedItem>>()
    val hasCompleted = MutableLiveData<Response<Boolean>>()
    val hasValidDate = SingleLiveData<Response<Int>>()
    val isLikingLiveData = MutableLiveData<Boolean>()
    val hasSubmitted = SingleLiveData<Boolean>()
    val remarksLiveData = MutableLiveData<ResponseList<Remarks>>()
    val counterLiveData = MutableLiveData<LogCounter?>()
    val submittedFilesLiveData = MutableLiveData<ResponseList<File>>()

    private var liveFeedItem: LiveData<FeedItem?>? = null
    private val liveFeedItemObserver = Observer<FeedItem?> { item ->
        item?.let { feedItemLiveData.value = ResponseList.successList(listOf(it)) }
    }
    private var showProgress = false

    /**
     * The page below minId (0: the newest). size 1 marks a feed's first load, shown with the
     * progress dialog; refresh 1 a pull to refresh, which shows its own spinner.
     */
    fun getFeedItem(minId: Long = 0L, classItem: ClassItem? = null, eventId: Long? = null, size: Int = 0, refresh: Int = 0) {
        showProgress = size == 1 && refresh != 1
        fetch(feedUseCases.getFeedItem(minId, classItem, eventId), RequestType.FEED_ITEM, weaken(this)) {
            if (showProgress) progressLiveData.value = null
            feedItemLiveData.value = it
            if (it.status == Status.SUCCESS) {
                hasCompleted.value = Response.success((it.data?.size ?: 0) < 10)
            }
        }
    }

    /**
     * From now on, posts of this feed that change (e.g. one just published) come through
     * feedItemLiveData.
     */
    fun observeFeedItem(classItem: ClassItem? = null, eventId: Long? = null) {
        liveFeedItem?.removeObserver(liveFeedItemObserver)
        liveFeedItem = feedUseCases.liveFeedItem(classItem, eventId).also { it.observeForever(liveFeedItemObserver) }
    }

    /**
     * The post as the server has it now, to edit it; it comes through postDetailsLiveData.
     */
    fun getPostDetails(feedItem: FeedItem, classItem: ClassItem? = null) {
        fetch(feedUseCases.getPostDetails(classItem, feedItem.id), RequestType.POST_DETAILS, weaken(this)) {
            postDetailsLiveData.value = it
        }
    }

    fun getPendingFeedItem(classId: Long) {
        fetch(feedUseCases.getPendingFeedItem(classId), RequestType.PENDING_FEED, weaken(this)) {
            pendingFeedItemLiveData.value = it
        }
    }

    /**
     * Approves (confirm 1) or declines (0) a pending post, then fetches the class's pending posts again.
     */
    fun actionPendingPost(feedItem: FeedItem, classId: Long?, confirm: Int) {
        fetch(feedUseCases.actionPendingPost(feedItem.id, classId, confirm), RequestType.ACTION_PENDING, weaken(this)) { getPendingFeedItem(classId ?: 0L) }
    }

    fun hasAccessPostingNewsFeed() = preferences.hasAccessPostingNewsFeed()

    fun hasAccessPostingClassFeed(classItem: ClassItem?) = preferences.hasAccessPostingClassFeed(classItem)

    fun hasAccessPendingPost(classItem: ClassItem?) = preferences.hasAccessPendingPost(classItem)

    /**
     * Sends the like as the post now shows it: the screen flips isLiked before calling.
     */
    fun likeFeedItem(feedItem: FeedItem, classId: Long? = null, eventId: Long? = null) {
        fetch(feedUseCases.likeFeed(feedItem.id, feedItem.isLiked == "1", classId, eventId), RequestType.LIKE_FEED, weaken(this)) {
            isLikingLiveData.value = false
            feedItem.likes = it.data?.likes ?: feedItem.likes
        }
    }

    /**
     * vote is the feed's type, as the screen passes it. The post comes back with the new poll.
     */
    fun addVote(feedItem: FeedItem, poll: Poll, classId: Long? = null, eventId: Long? = null, vote: Int) {
        fetch(feedUseCases.addVote(classId, eventId, feedItem.id, poll.id), RequestType.ADD_VOTE, weaken(this)) {
            feedItem.poll = it.data
            feedItemLiveData.value = ResponseList.successList(listOf(feedItem))
        }
    }

    /**
     * Counts the user as a viewer of the post's attachments (logType 0: only lists its likers);
     * the viewers or likers come through counterLiveData.
     */
    /**
     * Pins or unpins the post; it comes back through feedItemLiveData with its new state.
     */
    fun pinPost(feedItem: FeedItem, classId: Long? = null) {
        val pin = if (feedItem.pinned == 1) 0 else 1
        fetch(feedUseCases.pinPost(classId, null, feedItem.id, pin), RequestType.PIN_POST, weaken(this)) {
            if (it.status == Status.SUCCESS) feedItemLiveData.value = ResponseList.successList(listOf(FeedItem(feedItem).apply { pinned = pin }))
        }
    }

    fun previewAttachment(type: String, pid: Long?, logType: String, cId: Long? = null) {
        fetch(feedUseCases.previewAttachments(type, pid, logType, cId), RequestType.PREVIEW_ATTACHMENT, weaken(this)) { counterLiveData.value = it.data }
    }

    /**
     * Whether the post still takes submissions; the answer (or the reason it doesn't) comes
     * through hasValidDate.
     */
    fun checkTime(classId: Long?, type: String, feedItem: FeedItem) {
        fetch(feedUseCases.getCheckTime(type, classId, feedItem.id), RequestType.CHECK_TIME, weaken(this)) {
            hasValidDate.value = Response(it.status, it.data ?: 0, it.error, it.msg)
        }
    }

    /**
     * Hands in the files and text; with files, hasSubmitted turns true once the upload is done.
     */
    fun submitFile(feedItem: FeedItem?, classId: Long?, files: ArrayList<String>, content: String) {
        fetch(feedUseCases.submitFile(feedItem?.id, classId, content, files), RequestType.SUBMIT_FILE, weaken(this)) {
            if ((it.data as? UploadData)?.status != UploadStatus.NEXT) {
                progressLiveData.value = null
                hasSubmitted.value = true
            }
        }
    }

    fun getRemarks(feedItem: FeedItem?, classId: Long) {
        fetch(feedUseCases.getRemarks(feedItem?.id, classId), RequestType.REMARKS, weaken(this)) {
            remarksLiveData.value = it
        }
    }

    fun getSubmittedFiles(pId: Long?, classId: Long?) {
        fetch(feedUseCases.getSubmittedFiles(pId, classId), RequestType.SUBMITTED_FILES, weaken(this)) {
            submittedFilesLiveData.value = it
        }
    }

    override fun onRequestStart(requestType: RequestType) {
        when (requestType) {
            RequestType.FEED_ITEM -> if (showProgress) progressLiveData.value = Progress("Loading posts...", true, true)
            RequestType.LIKE_FEED -> isLikingLiveData.value = true
            RequestType.SUBMIT_FILE -> progressLiveData.value = Progress("Submitting...", true, false)
            else -> { }
        }
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        when (requestType) {
            RequestType.FEED_ITEM -> {
                if (showProgress) progressLiveData.value = null
                feedItemLiveData.value = ResponseList.errorList(error, null)
            }
            RequestType.LIKE_FEED -> {
                isLikingLiveData.value = false
                errorLiveData.value = error.message
            }
            RequestType.CHECK_TIME -> hasValidDate.value = Response.error(error)
            RequestType.SUBMIT_FILE -> {
                progressLiveData.value = null
                errorLiveData.value = error.message
            }
            RequestType.REMARKS -> remarksLiveData.value = ResponseList.errorList(error, null)
            RequestType.PENDING_FEED -> pendingFeedItemLiveData.value = ResponseList.errorList(error, null)
            RequestType.PREVIEW_ATTACHMENT -> { }
            else -> errorLiveData.value = error.message
        }
    }

    override fun onCleared() {
        liveFeedItem?.removeObserver(liveFeedItemObserver)
        super.onCleared()
    }
}
