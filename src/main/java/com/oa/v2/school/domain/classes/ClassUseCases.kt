/*
 * Declares the operations class screens use. The signed-in user is supplied by the implementation,
 * and every method but hasClassList returns an Observable of Response or ResponseList.
 */
package com.oa.v2.school.domain.classes

import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.QuestionWrapper
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ClassUseCases {
    /**
     * Can emit several lists per call, such as cached classes first and then the server page, so
     * subscribers must handle more than one emission.
     */
    fun getClasses(page: Int, search: String, owner: Int?): Observable<ResponseList<ClassItem>>

    fun joinClass(code: String?): Observable<Response<Any>>

    fun deleteClass(cId: Long?, password: String?): Observable<Response<None>>

    fun getRequestCount(): Observable<Response<Int>>

    fun enterClass(cId: Long?): Observable<Response<ClassItem>>

    /**
     * Synchronous, unlike the rest: it touches Preferences and the local database on the calling
     * thread.
     */
    fun hasClassList(): Boolean

    fun getActivityInfo(actId: Long?): Observable<Response<QuestionWrapper>>
}
