package com.oa.v2.school.domain.entity

/**
 * A member of a thread; firebase_key ("uid-auth", both md5) names the member in the thread's calls.
 */
data class ChatMembers(val uid: String?,
                       val auth: String?,
                       val firebase_key: String?,
                       val thread_id: String?,
                       val name: String?,
                       val avatar: String?)
