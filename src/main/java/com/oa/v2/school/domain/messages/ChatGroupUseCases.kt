/*
 * Declares the group-chat operations: listing, removing and adding members, editing the name,
 * description and photo, deleting the group, and paging through users who can be added. Each
 * returns an Rx stream of Response or ResponseList.
 */
package com.oa.v2.school.domain.messages

import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatGroupUseCases {
    fun getMembers(thread_id: String?): Observable<ResponseList<ChatMembers>>

    /**
     * The member is removed by its firebase_key within its thread_id.
     */
    fun removeMember(member: ChatMembers): Observable<Response<None>>

    /** A photo (its path) is uploaded first. */
    fun updateGroupInfo(thread_id: String?, name: String?, description: String?, photo: String?): Observable<Response<Any>>

    fun deleteGroup(thread_id: String?): Observable<Response<None>>

    /** A page (from 1) of the users who are not members yet. */
    fun getUsersToAdd(thread_id: String?, search: String?, page: Int): Observable<ResponseList<ListUsers>>

    fun addMembers(thread_id: String?, users: List<ListUsers>): Observable<Response<None>>
}
