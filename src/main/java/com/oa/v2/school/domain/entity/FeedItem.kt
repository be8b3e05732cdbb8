package com.oa.v2.school.domain.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A feed post as the screens show it. Parcelable, so the splash screen can hand the cached posts
 * to MainActivity and a post can be handed to the post, submission and grade screens; it travels
 * as its JSON.
 *
 * isLiked is "0" or "1"; pollEnd is in epoch seconds and submissionDate reads "yyyy-MM-dd
 * HH:mm:ss". submission 1 means "anytime" and 2 means no submission. submitStatus: 0 not yet
 * submitted, 1 submitted, 2 submissions to view; gradeStatus: 1 graded. status 0 is a post still
 * waiting for the teacher's approval. The flags from hasMore on are set by the use cases from
 * Preferences' rules.
 */
class FeedItem() : Parcelable {

    var id: Long? = null
    var uid: Long? = null
    var auth: Int? = null
    var name: String? = null
    var avatar: String? = null
    var post: String? = null
    var datePosted: Long? = null
    var dateUpdated: Long? = null
    var likes: Int? = null
    var isLiked: String? = null
    var views: Int? = null
    var commentCount: Int? = null
    var comments: List<Comment>? = null
    var poll: List<Poll>? = null
    var pollEnd: Long? = null
    var showPoll: Int? = null
    var images: List<String>? = null
    var files: List<FileItem>? = null
    var video: String? = null
    var link: String? = null
    var linkImg: String? = null
    var linkTitle: String? = null
    var linkDesc: String? = null
    var audience: List<AudienceItem>? = null
    var pinned: Int? = null
    var classId: Long? = null
    var status: Int? = null
    var submission: Long? = null
    var submissionDate: String? = null
    var submitStatus: Int? = null
    var gradeStatus: Int? = null

    var hasMore = false
    var editable = false
    var pinnable = false
    var votable = false
    var submissionText: String? = null
    var canSubmit: Boolean? = null
    var hasAccessViewFile = false

    constructor(item: FeedItem) : this() {
        id = item.id
        uid = item.uid
        auth = item.auth
        name = item.name
        avatar = item.avatar
        post = item.post
        datePosted = item.datePosted
        dateUpdated = item.dateUpdated
        likes = item.likes
        isLiked = item.isLiked
        views = item.views
        commentCount = item.commentCount
        comments = item.comments
        poll = item.poll
        pollEnd = item.pollEnd
        showPoll = item.showPoll
        images = item.images
        files = item.files
        video = item.video
        link = item.link
        linkImg = item.linkImg
        linkTitle = item.linkTitle
        linkDesc = item.linkDesc
        audience = item.audience
        pinned = item.pinned
        classId = item.classId
        status = item.status
        submission = item.submission
        submissionDate = item.submissionDate
        submitStatus = item.submitStatus
        gradeStatus = item.gradeStatus
        hasMore = item.hasMore
        editable = item.editable
        pinnable = item.pinnable
        votable = item.votable
        submissionText = item.submissionText
        canSubmit = item.canSubmit
        hasAccessViewFile = item.hasAccessViewFile
    }

    /**
     * The same post: the screens find a post again in their lists by its id.
     */
    override fun equals(other: Any?) = other is FeedItem && other.id == id

    override fun hashCode() = id?.hashCode() ?: 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FeedItem> {
        override fun createFromParcel(parcel: Parcel): FeedItem = Gson().fromJson(parcel.readString(), FeedItem::class.java)

        override fun newArray(size: Int) = arrayOfNulls<FeedItem>(size)
    }
}
