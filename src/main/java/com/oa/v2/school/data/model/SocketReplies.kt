package com.oa.v2.school.data.model

import io.reactivex.subjects.PublishSubject

/** The ids of the threads with unseen messages. */
val unseenThreads: PublishSubject<List<*>> = PublishSubject.create()

/** The users' credentials the chat server lists. */
val userCredsList: PublishSubject<List<*>> = PublishSubject.create()

/** The chat server's plain number replies. */
val infoResponse: PublishSubject<Int> = PublishSubject.create()
