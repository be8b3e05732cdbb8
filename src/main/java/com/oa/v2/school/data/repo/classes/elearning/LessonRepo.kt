/*
 * Declares reading a class's lessons from the local cache or from the server. Both return the same
 * list wrapper and take classId as an Int.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.LessonItem
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface LessonRepo {
    fun getLessonsFromLocal(uid: Long?, auth: Int?, schoolId: Int?, classId: Int?): Observable<ResponseList<LessonItem>>

    fun getLessonsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, classId: Int?): Observable<ResponseList<LessonItem>>
}
