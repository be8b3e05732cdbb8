package com.oa.v2.school.presentation.main.feed

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.Progress
import com.oa.v2.school.common.weaken
import com.oa.v2.school.data.common.Status as UploadStatus
import com.oa.v2.school.data.common.UploadData
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.AttachFile
import com.oa.v2.school.domain.entity.AudienceItem
import com.oa.v2.school.domain.entity.Audiences
import com.oa.v2.school.domain.feed.FeedPostUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.schinizer.rxunfurl.model.PreviewData
import javax.inject.Inject

/**
 * Writing a post: the author shown, the audiences offered and chosen, and the post itself.
 */
class FeedPostViewModel @Inject constructor(private val feedPostUseCases: FeedPostUseCases) : BaseViewModel(), ResultCallback {

    val hasPollLiveData = MutableLiveData<Boolean>()
    val hasFileLiveData = MutableLiveData<Boolean>()
    val audiencesLiveData = MutableLiveData<Response<Audiences>>()
    val audienceLabelLiveData = MutableLiveData<Response<String>>()
    /**
     * true once the post went through (the screen then closes), false when it failed.
     */
    val hasPostedLiveData = MutableLiveData<Boolean>()
    /**
     * What the server said of the post, e.g. that it waits for the teacher's approval.
     */
    val postPromptLiveData = MutableLiveData<String>()

    private var selectedAudience: List<AudienceItem>? = null

    val feedPostAvatar: String?
        get() = preferences.avatar

    val feedPostName: String?
        get() = preferences.name

    fun hasNoAccessPoll() = preferences.hasNoAccessPoll()

    fun getAudiences(cId: Long?, eId: Long?) {
        fetch(feedPostUseCases.getAudiences(cId, eId), RequestType.AUDIENCES, weaken(this)) {
            audiencesLiveData.value = it
        }
    }

    /**
     * The audiences the post is for (none: everyone), as chosen on the audience screen.
     */
    fun setSelectedAudience(audience: List<AudienceItem>?) {
        selectedAudience = audience
    }

    fun postFeed(pid: Long?, cId: Long?, post: String, link: PreviewData?, choices: String?, pollDate: String?,
                 submissionDate: String?, files: ArrayList<AttachFile>?) {
        fetch(feedPostUseCases.postFeed(pid, cId, post, link?.url, link?.images?.firstOrNull()?.source, link?.title, link?.description,
                submissionDate, choices, pollDate, files, selectedAudience?.mapNotNull { it.id }), RequestType.POST_FEED, weaken(this)) {
            // An upload reports its progress first; only its end is the post's answer.
            if ((it.data as? UploadData)?.status != UploadStatus.NEXT) {
                progressLiveData.value = null
                postPromptLiveData.value = it.msg
                hasPostedLiveData.value = true
            }
        }
    }

    override fun onRequestStart(requestType: RequestType) {
        if (requestType == RequestType.POST_FEED) progressLiveData.value = Progress("Posting...", true, false)
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        when (requestType) {
            RequestType.POST_FEED -> {
                progressLiveData.value = null
                postPromptLiveData.value = error.message
                hasPostedLiveData.value = false
            }
            RequestType.AUDIENCES -> audiencesLiveData.value = Response.error(error)
            else -> errorLiveData.value = error.message
        }
    }
}
