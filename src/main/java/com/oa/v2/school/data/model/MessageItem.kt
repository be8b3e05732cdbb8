package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList
import io.realm.RealmObject

/**
 * A chat message. uid and auth are the md5 of its sender's; isSender is 1 on the sender's own
 * copies, isSend 1 once the server has it. The companion stream carries one message or a list.
 */
open class MessageItem : RealmObject() {
    var id: String? = null
    var thread_id: String? = null
    var uid: String? = null
    var auth: String? = null
    var name: String? = null
    var avatar: String? = null
    var message: String? = null
    var file_type: Int? = null
    var attachments: MessageAttachments? = null
    var isSender: Int? = null
    var isSend: Int? = null
    var ref: String? = null
    var created_at: Long? = null

    companion object {
        private val messages = PublishSubject.create<Any>()
        val subject: Observable<Any> = messages
        fun send(item: MessageItem) = messages.onNext(item)
        fun send(list: List<MessageItem>) = messages.onNext(list)
    }
}

/**
 * The files of a message: their URLs; a single file also has its size and its name after the URL.
 */
open class MessageAttachments : RealmObject() {
    var files: RealmList<String>? = null
}
