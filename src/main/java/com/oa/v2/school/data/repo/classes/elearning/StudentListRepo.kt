/*
 * Declares the server calls for a class's student list and for the students who can be added. It
 * also declares adding, declining and removing students.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.StudentList
import com.oa.v2.school.domain.entity.StudentListItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface StudentListRepo {
    fun getStudentsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, search: String?, page: Int?): Observable<Response<StudentList>>

    /**
     * Unlike getStudentsFromRemote, which returns one StudentList, this returns a list of items.
     */
    fun getAllStudentsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, search: String?, page: Int?): Observable<ResponseList<StudentListItem>>

    /**
     * Adds many students in one call from a list of ids; addStudent adds one by sid. Both pass
     * isOpen.
     */
    fun addStudents(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, members: MutableList<Long>, isOpen: Int?): Observable<Response<None>>

    fun addStudent(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, sid: Long?, isOpen: Int?): Observable<Response<None>>

    /**
     * Declining and removing both name the student by sid.
     */
    fun declineStudent(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, sid: Long?): Observable<Response<None>>

    fun removeStudent(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, sid: Long?): Observable<Response<None>>
}
