package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The unread notification count the MQTT replies carry.
 */
object NotifCount {
    private val counts = PublishSubject.create<Int>()
    val subject: Observable<Int> = counts
    fun send(count: Int) = counts.onNext(count)
}
