/*
 * Declares the thread-list operations: a searched page of threads, streams of new or changed
 * threads and of removed thread ids, a LiveData of deleted threads, and calls to delete or leave a
 * thread and to mark it seen.
 */
package com.oa.v2.school.domain.messages

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.entity.DeletedThreadItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatListUseCases {
    fun getChatList(index: Int, search: String): Observable<ResponseList<ChatItem>>

    fun observeChatList(): Observable<ChatItem>

    fun observeRemovedThreads(): Observable<String>

    fun liveDeleteThread(): LiveData<DeletedThreadItem>

    /** delete: the group for everyone (its creator) or a one-to-one thread; else leaves the group. */
    fun deleteChat(item: ChatItem, delete: Boolean): Observable<Response<None>>

    fun setSeen(thread_id: String?): Observable<Response<None>>

    fun creds(): String
}
