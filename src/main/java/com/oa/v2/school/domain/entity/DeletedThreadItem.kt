package com.oa.v2.school.domain.entity

/**
 * A member removed from a thread (isRemoved 1), or a deleted group with the users it had.
 */
class DeletedThreadItem(val thread_id: String?, val uid: String?, val auth: String?, val isRemoved: Int?) {
    var users: List<UIDAuthItem>? = null
}

data class UIDAuthItem(val uid: String?, val auth: String?)
