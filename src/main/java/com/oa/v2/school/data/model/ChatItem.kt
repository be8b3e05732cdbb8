package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A chat thread as the chat server sends it. The companion stream carries one thread or a list.
 */
open class ChatItem : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var unseenThreads: RealmList<String>? = null
    var listMembers: RealmList<ChatMembersModel>? = null

    companion object {
        private val items = PublishSubject.create<Any>()
        val subject: Observable<Any> = items
        fun send(item: ChatItem) = items.onNext(item)
        fun send(list: List<ChatItem>) = items.onNext(list)
    }
}
