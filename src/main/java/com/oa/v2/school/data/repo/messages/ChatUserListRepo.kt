/*
 * Declares the lookups behind choosing chat partners: a paged, searchable user list, the current
 * user's key, and the threads or key matches for given users.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.domain.entity.KeyList
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatUserListRepo {
    /**
     * uid is a Long here but a String in getCurrentUserKey, so callers convert between the two.
     */
    fun getRemoteUsers(uid: Long?, auth: Int?, school_id: Int?, search: String?, page: Int?): Observable<ResponseList<ListUsers>>

    fun getCurrentUserKey(uid: String?, auth: String?): Observable<Response<String>>

    fun getCommonThreads(firebaseKeyList: List<String>, userKey: String): Observable<ResponseList<KeyList>>

    fun checkUsers(users: List<ListUsers>, firebaseKey: String): Observable<ResponseList<KeyList>>
}
