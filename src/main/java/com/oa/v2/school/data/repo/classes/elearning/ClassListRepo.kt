/*
 * Declares the class list reads, remote and cached, with owner filter, page and search. It also
 * declares joining a class by code, deleting a class, counting pending requests and entering a
 * class.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ClassListRepo {
    fun getClassesFromRemote(uid: Long?, auth: Int?, schoolId: Int?, owner: Int?, page: Int?, search: String?): Observable<ResponseList<ClassItem>>

    fun getClassesFromLocal(uid: Long?, auth: Int?, schoolId: Int?, owner: Int?, page: Int?, search: String?): Observable<ResponseList<ClassItem>>

    /**
     * Unlike the other calls, uid must not be null here.
     */
    fun joinClass(uid: Long, auth: Int?, code: String?): Observable<Response<Any>>

    /**
     * A delete also sends the user's password.
     */
    fun deleteClass(uid: Long?, auth: Int?, cId: Long?, password: String?): Observable<Response<None>>

    fun getRequestCount(uid: Long?, auth: Int?): Observable<Response<Int>>

    /**
     * The parameter order differs from the other calls: cId comes before uid and auth.
     */
    fun enterClass(cId: Long?, uid: Long?, auth: Int?): Observable<Response<ClassItem>>
}
