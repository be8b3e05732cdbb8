package com.oa.v2.school.domain.entity

/**
 * Someone typing (status 1) or stopped (0) in a thread.
 */
data class TypingUser(val thread_id: String?, val uid: String?, val auth: String?, val name: String?, val status: Int?)
