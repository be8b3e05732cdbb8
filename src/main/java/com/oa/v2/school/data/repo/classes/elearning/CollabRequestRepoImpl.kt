/*
 * Lists incoming collaboration requests and answers them through ClassAPI's Elearning/ECollab
 * actions. Each reply is flatMapped, and a status other than 1 becomes an error holding the server
 * message. On success the request list is mapped item by item through CollabRequestModelMapper and
 * passed to handleList, or a None is passed to handle. Approving and declining share the
 * manageInvites action and differ only in the last argument.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.model.CollabRequestModelMapper
import com.oa.v2.school.domain.entity.CollabRequestItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import javax.inject.Inject

class CollabRequestRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    private val collabRequestModelMapper: CollabRequestModelMapper
) : CollabRequestRepo {

    override fun getCollabRequestsFromRemote(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        page: Int?,
        search: String?
    ): Observable<ResponseList<CollabRequestItem>> {

        return classAPI.getCollabRequests(
            "Elearning",
            "ECollab",
            "getCollabRequest",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            page,
            search
        ).flatMap {

            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                // A null data list yields an empty list rather than an error.
                val list = mutableListOf<CollabRequestItem>()

                // Items keep the server's order, since each is mapped and appended in turn.
                it.data?.forEach {
                    list.add(collabRequestModelMapper.toOutput(it))
                }

                list.handleList()
            }

        }


    }


    override fun approveCollabRequest(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?
    ): Observable<Response<None>> {

        // The trailing 1 is all that separates approval from declineCollabRequest, which sends 0
        // to the same action.
        return classAPI.manageCollabRequest(
            "Elearning",
            "ECollab",
            "manageInvites",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
            1
        ).flatMap {
            if (it.status != 1) {
                Observable.error(Throwable(it.message))
            } else {
                handle(None(), it.message ?: "")
            }
        }


    }

    override fun declineCollabRequest(
        uid: Long?,
        auth: Int?,
        schoolId: Int?,
        cId: Long?
    ): Observable<Response<None>> {

        // Same call as approveCollabRequest with 0 in place of 1.
        return classAPI.manageCollabRequest(
            "Elearning",
            "ECollab",
            "manageInvites",
            uid,
            auth,
            AppDelegate.SCHOOL_ID,
            cId,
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
