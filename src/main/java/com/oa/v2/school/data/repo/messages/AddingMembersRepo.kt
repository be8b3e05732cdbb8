/*
 * Declares the member picker's calls: a searchable, paged list of users that leaves out the given
 * members, the thread's current members as strings, and adding users given as a map of JSON
 * objects.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import org.json.JSONObject

interface AddingMembersRepo {
    fun getRemoteUsers(uid: Long?, auth: Int?, school_id: Int?, search: String?, members: List<String>?, page: Int?): Observable<ResponseList<ListUsers>>

    fun getMembersCreds(thread_id: String?): Observable<ResponseList<String>>

    fun addMembers(thread_id: String?, userList: HashMap<String, JSONObject>): Observable<Response<None>>
}
