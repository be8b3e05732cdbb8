/*
 * Declares the group details calls: members read from the server or from the store, removing one
 * member by firebase key, deleting or leaving a thread, and updating a group's name, description
 * and photo file.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatGroupDetailsRepo {
    fun getMembersFromRemote(thread_id: String?): Observable<ResponseList<ChatMembers>>

    fun getMembersFromLocal(thread_id: String?): Observable<ResponseList<ChatMembers>>

    fun deleteMembers(firebase_key: String?, thread_id: String?): Observable<Response<None>>

    fun deleteThread(thread_id: String?, is_group: Int?, type: Int?): Observable<Response<None>>

    fun updateGroupInfo(thread_id: String?, type: String?, name: String?, description: String?, file: String?): Observable<Response<Any>>
}
