/*
 * Fetches and changes the collaborators a class is shared with, through ClassAPI's
 * Elearning/ESharedWith actions. Each method sends the caller's uid and auth with the class id cId
 * and flatMaps the reply. A status other than 1 becomes an Observable error carrying the server
 * message. Any other reply is passed to handle with the message, or "" when that is null. List
 * replies go through CollabModelMapper first, so callers receive domain CollabList values, while
 * removing and adding yield None. No method here stores a reply locally.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.model.CollabModelMapper
import com.oa.v2.school.domain.entity.CollabList
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import javax.inject.Inject
import com.oa.v2.school.data.model.CollabList as CollabListModel

class CollabListRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    private val collabModelMapper: CollabModelMapper
) : CollabListRepo {

    override fun getCollabListFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        search: String?,
        page: Int?
    ): Observable<Response<CollabList>> {

        // The school sent is AppDelegate.SCHOOL_ID, followed by cId and a fixed 1, and then page
        // before search.
        return classAPI.getCollabList(
            "Elearning",
            "ESharedWith",
            "getTeachers",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            1,
            page,
            search
        ).flatMap {

            // Only status 1 counts as success; for example status 0 with message "Not allowed"
            // emits an error whose message is "Not allowed", and nothing is mapped.
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {

                val message = it.message ?: ""
                // A reply without data reads as an empty list.
                val data = it.data ?: CollabListModel(null, null)

                data?.let {
                    handle(collabModelMapper.toOutput(it), message)
                }

            }

        }

    }

    override fun getAllCollabListFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        search: String?,
        page: Int?
    ): Observable<Response<CollabList>> {

        // Uses the same action as getCollabListFromRemote, but getAllCollab takes search before
        // page, the reverse of getCollabList's order.
        return classAPI.getAllCollab(
            "Elearning",
            "ESharedWith",
            "getTeachers",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            1,
            search,
            page
        ).flatMap {

            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                val message = it.message ?: ""
                val data = it.data ?: CollabListModel(null, null)

                data?.let {
                    handle(collabModelMapper.toOutput(it), message)
                }

            }

        }

    }

    override fun getPendingRequest(
        uid: Long?,
        auth: Int?,
        cId: Long?,
        page: Int?
    ): Observable<Response<CollabList>> {

        // Unlike the two list calls, no school id and no fixed 1 are sent. The reply is handled
        // the same way, with null data becoming an empty CollabListModel.
        return classAPI.getPendingRequest(
            "Elearning",
            "ESharedWith",
            "getPendingCollab",
            uid,
            auth,
            cId,
            page
        ).flatMap {

            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                val message = it.message ?: ""
                val data = it.data ?: CollabListModel(null, null)

                data?.let {
                    handle(collabModelMapper.toOutput(it), message)
                }

            }

        }

    }

    override fun removeCollab(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        collabId: Long?
    ): Observable<Response<None>> {

        // deleteCollab targets the single collaborator collabId in class cId. Success carries no
        // payload, so None is emitted with the server message.
        return classAPI.removeCollab(
            "Elearning",
            "ESharedWith",
            "deleteCollab",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            collabId
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }

    }

    override fun addCollabs(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?,
        collabIds: MutableList<Long>
    ): Observable<Response<None>> {

        // shareClass sends every id in collabIds in one request, and the list is passed as given,
        // so an empty list still makes the call.
        return classAPI.addCollabs(
            "Elearning",
            "ESharedWith",
            "shareClass",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            collabIds
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }


    }

}
