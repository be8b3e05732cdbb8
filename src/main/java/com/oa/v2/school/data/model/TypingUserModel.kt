package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Who is typing (status 1) or stopped (0) in which thread, as the chat server tells it.
 */
open class TypingUserModel {
    var thread_id: String? = null
    var uid: String? = null
    var auth: String? = null
    var name: String? = null
    var status: Int? = null

    companion object {
        private val typing = PublishSubject.create<TypingUserModel>()
        val subject: Observable<TypingUserModel> = typing
        fun send(item: TypingUserModel) = typing.onNext(item)
    }
}
