/*
 * Declares the server reads for a student's activity work in a class and for one activity's
 * questions. Each read returns a single wrapped response.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.QuestionWrapper
import com.oa.v2.school.domain.entity.StudentActivity
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable

interface ActivityRepo {
    /**
     * The student's work is found by class id and assignment id.
     */
    fun getStudentActivityFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, assignId: Long?): Observable<Response<StudentActivity>>

    fun getActivityInfoFromRemote(uid: Long?, auth: Int?, schoolId: Int?, actId: Long?): Observable<Response<QuestionWrapper>>
}
