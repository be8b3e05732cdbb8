package com.oa.v2.school.domain.entity

/**
 * A chat message as the screens show it: isSender is 1 for the user's own messages, isSend 0
 * until the server has it.
 */
data class MessageItem(val id: String?,
                       val thread_id: String?,
                       val uid: String?,
                       val auth: String?,
                       val name: String?,
                       val avatar: String?,
                       val message: String?,
                       val file_type: Int?,
                       val attachments: Attachments?,
                       val isSender: Int?,
                       val isSend: Int?,
                       val ref: String?,
                       val created_at: Long?)

/**
 * The files of a message: their URLs; a single file also has its size and its name after the URL.
 */
data class Attachments(val files: List<String>?)
