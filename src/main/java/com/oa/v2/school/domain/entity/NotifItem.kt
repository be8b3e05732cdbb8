/*
 * Holds a notification's fields, all nullable. The copy constructor gives a separate object with
 * the same values.
 */
package com.oa.v2.school.domain.entity

/**
 * A notification as the screens show it (see NotifItemModel).
 */
class NotifItem() {
    var id: Long? = null
    var uid: String? = null
    var auth: String? = null
    var name: String? = null
    var avatar: String? = null
    var message: String? = null
    var actionCode: Int? = null
    var dateCreated: Long? = null
    var seen: Int? = null
    var read: Int? = null

    /**
     * Copies all ten fields. A field added to the class must be copied here too, or copies will
     * leave it null.
     */
    constructor(item: NotifItem) : this() {
        id = item.id
        uid = item.uid
        auth = item.auth
        name = item.name
        avatar = item.avatar
        message = item.message
        actionCode = item.actionCode
        dateCreated = item.dateCreated
        seen = item.seen
        read = item.read
    }
}
