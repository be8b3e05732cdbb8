package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

/**
 * The online status of the open chat's users. Nothing sends on its stream.
 */
class ChatUserStatus {
    companion object {
        val subject: Observable<List<ChatUserStatus>> = PublishSubject.create()
    }
}

class ChatUserStatusMapper @Inject constructor()
