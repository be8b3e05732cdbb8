package com.oa.v2.school.presentation.main.feed

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.Comment
import com.oa.v2.school.domain.feed.FeedCommentUseCases
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * A post's comments. feedCommentLiveData always carries every comment loaded so far, so the screen
 * can show it as it is; pages hold 5 comments, and a shorter page from the server is the last
 * (hasCompleted). A class feed's comments come with its ClassItem, an event's with its id.
 */
class FeedCommentViewModel @Inject constructor(private val feedCommentUseCases: FeedCommentUseCases) : BaseViewModel(), ResultCallback {

    val feedCommentLiveData = MutableLiveData<ResponseList<Comment>>()
    val hasCompleted = MutableLiveData<Boolean>()

    private val comments = mutableListOf<Comment>()
    private var classItem: ClassItem? = null

    /**
     * The comments below minId (0: the newest). extClassId is the event's id.
     */
    fun getComments(postId: Long, minId: Long = 0L, classItem: ClassItem? = null, extClassId: Long? = null) {
        this.classItem = classItem
        if (minId <= 0L) comments.clear()
        fetch(feedCommentUseCases.getComments(postId, minId, classItem, extClassId), RequestType.COMMENTS, weaken(this)) {
            if (it.status == Status.SUCCESS) {
                it.data?.forEach { comment -> put(comment) }
                hasCompleted.value = (it.data?.size ?: 0) < 5
            }
            feedCommentLiveData.value = ResponseList(it.status, comments.toList(), it.error, it.msg)
        }
    }

    /**
     * classId is a class's id, extClassId an event's.
     */
    fun addComment(postId: Long, comment: String, classId: Long? = null, extClassId: Long? = null) {
        fetch(feedCommentUseCases.addComment(postId, comment, classOf(classId), extClassId), RequestType.ADD_COMMENT, weaken(this)) {
            it.data?.let { added -> put(added) }
            feedCommentLiveData.value = ResponseList.successList(comments.toList(), it.msg)
        }
    }

    fun updateComment(postId: Long, commentId: Long?, comment: String, classId: Long? = null, extClassId: Long? = null) {
        fetch(feedCommentUseCases.updateComment(postId, commentId, comment, classOf(classId), extClassId), RequestType.UPDATE_COMMENT, weaken(this)) {
            it.data?.let { updated -> put(updated) }
            feedCommentLiveData.value = ResponseList.successList(comments.toList(), it.msg)
        }
    }

    private fun classOf(classId: Long?) = classItem?.takeIf { it.id == classId } ?: classId?.let { ClassItem().apply { id = it } }

    private fun put(comment: Comment) {
        val index = comments.indexOfFirst { it.id == comment.id }
        if (index < 0) comments.add(comment) else comments[index] = comment
    }

    override fun onRequestStart(requestType: RequestType) {
        if (requestType == RequestType.COMMENTS) feedCommentLiveData.value = ResponseList(Status.LOADING, null, null, null)
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        when (requestType) {
            RequestType.COMMENTS -> feedCommentLiveData.value = ResponseList.errorList(error, comments.toList())
            else -> errorLiveData.value = error.message
        }
    }
}
