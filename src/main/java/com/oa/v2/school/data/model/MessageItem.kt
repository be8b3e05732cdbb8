package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmObject

/**
 * A chat message. The companion stream carries one message or a list.
 */
open class MessageItem : RealmObject() {
    var thread_id: String? = null

    companion object {
        private val messages = PublishSubject.create<Any>()
        val subject: Observable<Any> = messages
        fun send(item: MessageItem) = messages.onNext(item)
        fun send(list: List<MessageItem>) = messages.onNext(list)
    }
}
