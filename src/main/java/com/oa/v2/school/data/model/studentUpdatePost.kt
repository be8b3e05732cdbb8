package com.oa.v2.school.data.model

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Ids of edited posts that went back to waiting for the teacher's approval, for the feeds that
 * show them.
 */
val studentUpdatePost: Subject<Long> = PublishSubject.create()
