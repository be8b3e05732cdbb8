package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList

/**
 * A member removed from a thread (isRemoved 1, uid and auth the member's md5), or a deleted group
 * with the users it had.
 */
open class DeletedThreadModel {
    var thread_id: String? = null
    var uid: String? = null
    var auth: String? = null
    var isRemoved: Int? = null
    var listUsers: RealmList<UIDAuthModel>? = null

    companion object {
        private val deleted = PublishSubject.create<DeletedThreadModel>()
        val subject: Observable<DeletedThreadModel> = deleted
        fun send(item: DeletedThreadModel) = deleted.onNext(item)
    }
}
