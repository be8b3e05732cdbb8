package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmObject

/**
 * A member of a chat thread: uid and auth are the md5 of the user's uid and user type, and
 * firebase_key ("uid-auth") names the member in the thread's calls. The companion stream carries
 * the members the server lists.
 */
open class ChatMembersModel : RealmObject() {
    var uid: String? = null
    var auth: String? = null
    var thread_id: String? = null
    var firebase_key: String? = null
    var name: String? = null
    var avatar: String? = null

    companion object {
        private val members = PublishSubject.create<List<ChatMembersModel>>()
        val subject: Observable<List<ChatMembersModel>> = members
        fun send(list: List<ChatMembersModel>) = members.onNext(list)
    }
}
