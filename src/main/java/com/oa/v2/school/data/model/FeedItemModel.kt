package com.oa.v2.school.data.model

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A cached feed post, as the server sends it. table names the feed it was cached for ("home",
 * "class_<id>" or "event_<id>"), and the key joins table and id so one post can sit in two feeds.
 * status 0 is a post waiting for the teacher's approval. The companion stream carries posts that
 * changed or were just published, for the feeds that are open.
 */
open class FeedItemModel : RealmObject() {
    var id: Long? = null
    var table: String? = null
    @PrimaryKey
    var idAndTable: String? = null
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
    var comments: RealmList<CommentItem>? = null
    var poll: RealmList<PollModel>? = null
    var pollEnd: Long? = null
    var showPoll: Int? = null
    var images: RealmList<String>? = null
    var files: RealmList<FileItemModel>? = null
    var video: String? = null
    var link: String? = null
    var linkImg: String? = null
    var linkTitle: String? = null
    var linkDesc: String? = null
    var audience: RealmList<AudienceItemModel>? = null
    var pinned: Int? = null
    var classId: Long? = null
    var status: Int? = null
    var submission: Long? = null
    var submissionDate: String? = null
    var submitStatus: Int? = null
    var gradeStatus: Int? = null

    companion object {
        val subject: Subject<FeedItemModel> = PublishSubject.create()
        fun send(item: FeedItemModel) = subject.onNext(item)
    }
}

/**
 * A cached comment; table and key as for its post.
 */
open class CommentItem : RealmObject() {
    var id: Long? = null
    var table: String? = null
    @PrimaryKey
    var idAndTable: String? = null
    var bulletinId: Long? = null
    var userId: Long? = null
    var userType: Int? = null
    var img: String? = null
    var name: String? = null
    var comment: String? = null
    var dateCommented: Long? = null
    var dateUpdated: Long? = null
}

open class PollModel : RealmObject() {
    var id: Long? = null
    var choices: String? = null
    var votes: Int? = null
    var userVote: RealmList<String>? = null
    var isVoted: Int? = null
}

open class FileItemModel : RealmObject() {
    var file: String? = null
    var name: String? = null
    var size: Long? = null
}

open class AudienceItemModel : RealmObject() {
    var id: String? = null
    var name: String? = null
}

/**
 * The audiences the server offers for a new post.
 */
class AudiencesModel {
    var audience: List<AudienceItemModel>? = null
}

/**
 * A teacher's remark on a submission, as the server sends it.
 */
class RemarksModel {
    var id: Long? = null
    var name: String? = null
    var avatar: String? = null
    var remarks: String? = null
    var grade: String? = null
    var dateCreated: Long? = null
}

/**
 * A class-feed notification's content: the class and the post.
 */
class NotifResponseModel {
    var class_item: ClassItemModel? = null
    var feed_item: FeedItemModel? = null
}
