package com.oa.v2.school.domain.messages

import com.oa.v2.school.domain.entity.KeyList
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatUsersUseCases {
    /** A page (from 1) of the users to chat with, the user left out. */
    fun getUsers(search: String?, page: Int): Observable<ResponseList<ListUsers>>

    /** The threads the user already shares with exactly these users, if any. */
    fun findThread(users: List<ListUsers>): Observable<ResponseList<KeyList>>
}
