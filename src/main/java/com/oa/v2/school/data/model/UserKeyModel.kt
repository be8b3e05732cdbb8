package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A user's key as the chat server tells it: for the user with md5 uid and auth, the user's own
 * "uid-auth" followed by the ids of the user's threads, joined by "_".
 */
class UserKeyModel {
    var uid: String? = null
    var auth: String? = null
    var key: String? = null

    companion object {
        private val keys = PublishSubject.create<UserKeyModel>()
        val subject: Observable<UserKeyModel> = keys
        fun send(item: UserKeyModel) = keys.onNext(item)
    }
}
