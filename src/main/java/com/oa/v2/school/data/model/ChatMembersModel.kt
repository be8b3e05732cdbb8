package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmObject

/**
 * A member of a chat thread. The companion stream carries the members the server lists.
 */
open class ChatMembersModel : RealmObject() {
    var uid: String? = null
    var auth: String? = null

    companion object {
        private val members = PublishSubject.create<List<ChatMembersModel>>()
        val subject: Observable<List<ChatMembersModel>> = members
        fun send(list: List<ChatMembersModel>) = members.onNext(list)
    }
}
