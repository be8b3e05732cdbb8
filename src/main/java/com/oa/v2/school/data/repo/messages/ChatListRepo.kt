package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatListRepo {
    fun getChatList(index: Int, search: String?): Observable<ResponseList<ChatItem>>

    /** Threads as they change: a new message, a new thread, a new name. */
    fun liveChatList(): Observable<ChatItem>

    /** The ids of the threads the user no longer has: removed from a group, or the group deleted. */
    fun liveRemovedThreads(): Observable<String>

    /** The ids of the user's threads with unseen messages. */
    fun getChatCount(): Observable<Response<List<String>>>

    fun liveChatCount(): Observable<Response<List<String>>>
}
