package com.oa.v2.school.data.model

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A notification; uid and auth are the md5 of its sender's uid and user type. actionCode tells what
 * it is about (MainActivity.checkNotif routes by it); seen and read are 1 once the user has seen
 * it in the tab and opened it. The companion stream carries one live notification or a requested
 * list.
 */
open class NotifItemModel : RealmObject() {
    @PrimaryKey
    var id: Long? = null
    var uid: String? = null
    var auth: String? = null
    var name: String? = null
    var avatar: String? = null
    var message: String? = null
    var actionCode: Int? = null
    var dateCreated: Long? = null
    var seen: Int? = null
    var read: Int? = null

    companion object {
        val subject: Subject<Any> = PublishSubject.create()
        fun send(item: NotifItemModel) = subject.onNext(item)
        fun send(list: List<NotifItemModel>) = subject.onNext(list)
    }
}
