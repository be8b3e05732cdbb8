/*
 * Reads and changes the students of a class through ClassAPI's Elearning/EClass actions.
 * getStudentsFromRemote returns a whole StudentList page after saving its students to Realm, while
 * getAllStudentsFromRemote returns a plain list of StudentListItem without storing anything. The
 * four write methods return None on success. joinClass serves both adding calls, and
 * declineRequest serves both decline and remove, told apart by the last argument. In every method
 * a status other than 1 becomes an Observable error with the server message.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.model.StudentListMapper
import com.oa.v2.school.data.model.StudentListModelMapper
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.StudentList
import com.oa.v2.school.domain.entity.StudentListItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.saveAll
import io.reactivex.Observable
import javax.inject.Inject
import com.oa.v2.school.data.model.StudentList as StudentListData

class StudentListRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    private val studentListItemModelMapper: StudentListModelMapper,
    private val studentListMapper: StudentListMapper
) : StudentListRepo {

    override fun getStudentsFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        search: String?,
        page: Int?
    ): Observable<Response<StudentList>> {


        // After AppDelegate.SCHOOL_ID and cId, search is sent before page.
        return classAPI.getStudentList(
            "Elearning",
            "EClass",
            "getStudentList",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            search,
            page
        ).flatMap {

            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                val message = it.message ?: ""
                val data = it.data ?: StudentListData(null, null)

                // orEmpty lets a page with a null list neither save nor fail. Only a non-empty
                // list is written to Realm, and that happens before the page is mapped.
                val students = data.list.orEmpty()
                if (students.size > 0) {
                    students.saveAll()
                }
                var response: Observable<Response<StudentList>>? = null

                // data is non-null here: a reply without data reads as an empty page.
                data?.let {
                    // studentListMapper maps the whole page object, not just its list.
                    response = handle(studentListMapper.toOutput(data), message)
                }

                response

            }

        }


    }

    override fun getAllStudentsFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        search: String?,
        page: Int?
    ): Observable<ResponseList<StudentListItem>> {

        // Differs from getStudentList in its action name and in not saving. Each item goes through
        // studentListItemModelMapper in server order, and null data yields an empty list.
        return classAPI.getAllStudents(
            "Elearning",
            "EClass",
            "getStudents",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            search,
            page
        ).flatMap {

            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                val list = mutableListOf<StudentListItem>()

                // A null data list yields an empty result.
                it.data?.forEach {
                    list.add(studentListItemModelMapper.toOutput(it))
                }

                list.handleList()

            }

        }

    }


    override fun addStudents(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        members: MutableList<Long>,
        isOpen: Int?
    ): Observable<Response<None>> {

        // isOpen comes before the members list here, and all members are sent in one request for
        // class cId.
        return classAPI.addStudents(
            "Elearning",
            "EClass",
            "joinClass",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            isOpen,
            members
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }


    }

    override fun addStudent(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        sid: Long?,
        isOpen: Int?
    ): Observable<Response<None>> {

        // This call passes no school id and ends with a trailing 0, unlike addStudents. The single sid
        // takes the place of the members list.
        return classAPI.addStudent(
            "Elearning",
            "EClass",
            "joinClass",
            uid,
            auth,
            cId,
            isOpen,
            sid,
            0
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }


    }

    override fun declineStudent(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        sid: Long?
    ): Observable<Response<None>> {

        // The trailing 1 marks a decline. removeStudent calls the same declineRequest action with
        // 0, so that flag alone decides which happens.
        return classAPI.declineRemoveStudent(
            "Elearning",
            "EClass",
            "declineRequest",
            uid,
            auth,
            cId,
            sid,
            1
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }

    }

    override fun removeStudent(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        sid: Long?
    ): Observable<Response<None>> {

        // Identical to declineStudent except for the final 0.
        return classAPI.declineRemoveStudent(
            "Elearning",
            "EClass",
            "declineRequest",
            uid,
            auth,
            cId,
            sid,
            0
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }

    }

}
