package com.oa.v2.school.data.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

/**
 * A user of the open chat. Nothing sends on its stream.
 */
class ChatUser {
    companion object {
        val subject: Observable<List<ChatUser>> = PublishSubject.create()
    }
}

class ChatUserModelMapper @Inject constructor()
