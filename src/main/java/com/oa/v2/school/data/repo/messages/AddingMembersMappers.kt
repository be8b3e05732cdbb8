/*
 * Maps the chat server's replies while members are added to a thread: the current members as
 * "uid-auth" strings, and the outcome of the add call. Both fail with the server's message unless
 * status is 1.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.common.handle
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * A thread's members as "uid-auth", the form the user list leaves out.
 */
object getMembersCredsMapper : Function<ResponseListAPI<ChatMembersModel>, ObservableSource<ResponseList<String>>> {

    /**
     * Null data counts as empty, so a thread without members gives an empty list. A member with
     * uid 5 and auth 2 becomes "5-2".
     */
    override fun apply(response: ResponseListAPI<ChatMembersModel>): ObservableSource<ResponseList<String>> =
            if (response.status != 1) Observable.error(Throwable(response.message))
            else response.data.orEmpty().map { "${it.uid}-${it.auth}" }.handleList()
}

object addMembersMapper : Function<ResponseAPI<None>, ObservableSource<Response<None>>> {

    /**
     * Any data is dropped; success emits a fresh None.
     */
    override fun apply(response: ResponseAPI<None>): ObservableSource<Response<None>> =
            if (response.status != 1) Observable.error(Throwable(response.message)) else None().handle()
}
