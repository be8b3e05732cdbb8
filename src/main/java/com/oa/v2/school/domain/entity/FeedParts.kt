package com.oa.v2.school.domain.entity

/**
 * One choice of a post's poll: its text, its vote count, the names of those who chose it, and
 * isVoted 1 when the signed-in user chose it.
 */
class Poll {
    var id: Long? = null
    var choices: String? = null
    var votes: Int? = null
    var userVote: List<String>? = null
    var isVoted: Int? = null
}

/**
 * A file attached to a post: its address, name and size in bytes.
 */
class FileItem {
    var file: String? = null
    var name: String? = null
    var size: Long? = null
}

/**
 * Who a post is for, e.g. id "students" named "Students".
 */
data class AudienceItem(var id: String? = null, var name: String? = null)

/**
 * The audiences the user may post to.
 */
class Audiences {
    var audience: List<AudienceItem>? = null
}

/**
 * A file picked for a new post: its path and kind ("file", "image" or "video").
 */
data class AttachFile(val path: String, val type: String)

/**
 * An image on the device: its path and size in bytes.
 */
data class LocalImage(val path: String, val size: Long)

/**
 * A post's likes after liking or unliking it.
 */
class Like {
    var likes: Int? = null
    var isLiked: String? = null
}

/**
 * Who viewed a post's attachments (or liked it): their number and the people.
 */
class LogCounter {
    var count: Int? = null
    var users: List<Viewer>? = null
}

class Viewer {
    var uid: Long? = null
    var name: String? = null
    var avatar: String? = null
}

/**
 * The teacher's remark (and grade) on a student's submission.
 */
class Remarks() {
    var id: Long? = null
    var name: String? = null
    var avatar: String? = null
    var remarks: String? = null
    var grade: String? = null
    var dateCreated: Long? = null

    constructor(item: Remarks) : this() {
        id = item.id
        name = item.name
        avatar = item.avatar
        remarks = item.remarks
        grade = item.grade
        dateCreated = item.dateCreated
    }
}

/**
 * What a class-feed notification opens: the class and the post.
 */
class NotifResponse {
    var class_item: ClassItem? = null
    var feed_item: FeedItem? = null
}
