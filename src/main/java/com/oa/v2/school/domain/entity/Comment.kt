package com.oa.v2.school.domain.entity

/**
 * A comment on a post (bulletinId). Dates are epoch seconds; dateUpdated is set once it was
 * edited. hasMore, editable and deletable come from Preferences' rules.
 */
class Comment() {
    var id: Long? = null
    var bulletinId: Long? = null
    var userId: Long? = null
    var userType: Int? = null
    var img: String? = null
    var name: String? = null
    var comment: String? = null
    var dateCommented: Long? = null
    var dateUpdated: Long? = null

    var hasMore = false
    var editable = false
    var deletable = false

    constructor(item: Comment) : this() {
        id = item.id
        bulletinId = item.bulletinId
        userId = item.userId
        userType = item.userType
        img = item.img
        name = item.name
        comment = item.comment
        dateCommented = item.dateCommented
        dateUpdated = item.dateUpdated
        hasMore = item.hasMore
        editable = item.editable
        deletable = item.deletable
    }
}
