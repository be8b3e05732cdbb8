/*
 * Declares the server calls that page and search the collaboration requests sent to the user, and
 * that approve or decline one.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.CollabRequestItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface CollabRequestRepo {
    fun getCollabRequestsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, page: Int?, search: String?): Observable<ResponseList<CollabRequestItem>>

    /**
     * Approve and decline name the request by its class id alone.
     */
    fun approveCollabRequest(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?): Observable<Response<None>>

    fun declineCollabRequest(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?): Observable<Response<None>>
}
