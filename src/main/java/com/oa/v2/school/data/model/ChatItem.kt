package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A chat thread as the chat server sends it, kept in the local store. user_id and user_type are
 * the md5 of its creator's uid and user type; updated_at (seconds) is the time of its last message.
 * unseenThreads lists the ids of the user's threads with unseen messages when it was sent. The
 * companion stream carries one thread or a list.
 */
open class ChatItem : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var image: String? = null
    var is_group: Int? = null
    var user_id: String? = null
    var user_type: String? = null
    var last_message: String? = null
    var updated_at: Long? = null
    var unseenThreads: RealmList<String>? = null
    var listMembers: RealmList<ChatMembersModel>? = null

    companion object {
        private val items = PublishSubject.create<Any>()
        val subject: Observable<Any> = items
        fun send(item: ChatItem) = items.onNext(item)
        fun send(list: List<ChatItem>) = items.onNext(list)
    }
}
