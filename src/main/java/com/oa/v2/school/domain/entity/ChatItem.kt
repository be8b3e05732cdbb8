package com.oa.v2.school.domain.entity

/**
 * A chat thread as the screens show it. isSeen is false while it has messages the user has not
 * seen.
 */
class ChatItem() {
    var id: String? = null
    var details: ChatDetails? = null
    var isSeen: Boolean = true
    var members: List<ChatMembers>? = null

    constructor(item: ChatItem) : this() {
        id = item.id
        details = item.details
        isSeen = item.isSeen
        members = item.members
    }
}

/**
 * What a thread shows: user_id and user_type are its creator's (md5), updated_at (seconds) the time
 * of its last message.
 */
data class ChatDetails(val name: String?,
                       val description: String?,
                       val image: String?,
                       val is_group: Int?,
                       val user_id: String?,
                       val user_type: String?,
                       val last_message: String?,
                       val updated_at: Long?)
