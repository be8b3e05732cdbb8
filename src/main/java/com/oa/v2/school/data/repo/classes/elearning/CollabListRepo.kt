/*
 * Declares the server calls that page and search a class's collaborators and the wider list to
 * pick them from. It also declares listing pending requests and adding or removing collaborators.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.domain.entity.CollabList
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable

interface CollabListRepo {
    fun getCollabListFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, search: String?, page: Int?): Observable<Response<CollabList>>

    fun getAllCollabListFromRemote(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, search: String?, page: Int?): Observable<Response<CollabList>>

    /**
     * Pending requests take only a class and a page, with no school id or search.
     */
    fun getPendingRequest(uid: Long?, auth: Int?, cId: Long?, page: Int?): Observable<Response<CollabList>>

    fun removeCollab(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, collabId: Long?): Observable<Response<None>>

    /**
     * Several collaborators are added in one call, from a list of ids.
     */
    fun addCollabs(uid: Long?, auth: Int?, schoolId: Int?, cId: Long?, collabIds: MutableList<Long>): Observable<Response<None>>
}
