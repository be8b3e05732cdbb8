/*
 * Fetches a student's activity status and an activity's question info from ClassAPI and maps each
 * reply into a domain Response. Both methods turn a status other than 1 into an error carrying the
 * server message. Otherwise they map non-null data through the injected mapper and handle. When
 * data is null they emit nothing and just complete.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.model.QuestionWrapperModelMapper
import com.oa.v2.school.data.model.StudentActivityWrapperMapper
import com.oa.v2.school.domain.entity.QuestionWrapper
import com.oa.v2.school.domain.entity.StudentActivity
import com.oa.v2.school.presentation.common.Response

import io.reactivex.Observable
import javax.inject.Inject

class ActivityRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    private val studentActivityWrapperMapper: StudentActivityWrapperMapper,
    private val questionWrapperModelMapper: QuestionWrapperModelMapper
) : ActivityRepo {
  /**
   * Any status other than 1 becomes an error carrying the server message; the fixed school id is
   * passed as given.
   */
  override fun getStudentActivityFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, assignId: Long?): Observable<Response<StudentActivity>> {
    return classAPI
        .getStudentActivityStatus("Elearning", "EActivity", "studentActivityStatus", uid, auth, AppDelegate.SCHOOL_ID, cId, assignId)
        .flatMap { res ->
          when (res.status!=1) {
            true -> Observable.error<Response<StudentActivity>>(Throwable(res.message))
            else -> {
              // A missing server message becomes an empty string before handle attaches it to the
              // mapped result.
              val message = res.message?:""
              res.data?.let {
                return@flatMap it
                    ?.let { it ->
                      return@let handle(studentActivityWrapperMapper.toOutput(it),message)
                    }
              }
              // Reached only when data is null, so subscribers see completion with no item.
              return@flatMap Observable.empty<Response<StudentActivity>>()
            }
          }
        }

  }

  /**
   * Follows the same flow as getStudentActivityFromRemote, except that handle gets no message and
   * schoolId is ignored in favour of AppDelegate.SCHOOL_ID.
   */
  override fun getActivityInfoFromRemote(uid: Long?, auth: Int?, schoolId: Int?, actId: Long?): Observable<Response<QuestionWrapper>> {
    return classAPI
        .getActivityInfo("Elearning", "EActivity", "getActivityInfo", uid, auth, AppDelegate.SCHOOL_ID, actId)
        .flatMap { res ->
          when (res.status!=1) {
            true -> Observable.error<Response<QuestionWrapper>>(Throwable(res.message))
            else -> {
              res.data?.let {
                return@flatMap it
                    ?.let { it ->
                      return@let handle(questionWrapperModelMapper.toOutput(it))
                    }
              }
              // A null data field ends the stream without an item, as in the status call above.
              return@flatMap Observable.empty<Response<QuestionWrapper>>()
            }
          }
        }
  }
}
