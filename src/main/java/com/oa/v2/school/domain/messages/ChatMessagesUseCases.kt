/*
 * Declares the operations of a single thread: loading the thread and pages of its messages,
 * sending text and files, and reporting typing. Requests return Rx streams of Response or
 * ResponseList. Messages and typing from others arrive as LiveData.
 */
package com.oa.v2.school.domain.messages

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.TypingUser
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface ChatMessagesUseCases {
    fun getChatItem(thread_id: String?): Observable<Response<ChatItem>>

    fun getMessages(thread_id: String?, page: Int): Observable<ResponseList<MessageItem>>

    /** Without a thread, starts one with users: a group when there is more than one. */
    fun sendMessage(thread_id: String?, text: String?, files: List<AttachedFile>?, users: List<ListUsers>?): Observable<Response<Any>>

    fun setTyping(thread_id: String?, typing: Boolean): Observable<Response<None>>

    fun liveChatMessage(): LiveData<MessageItem>

    fun liveTypingUser(): LiveData<TypingUser>
}
