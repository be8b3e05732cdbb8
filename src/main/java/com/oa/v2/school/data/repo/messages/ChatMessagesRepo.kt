/*
 * Declares what a chat thread needs from the data layer: one-shot calls that each return an RxJava
 * Observable wrapping a Response or ResponseList, plus three LiveData streams for incoming
 * messages, typing users and deleted threads. MessagesModule binds ChatMessagesRepoImpl to it.
 */
package com.oa.v2.school.data.repo.messages

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.entity.DeletedThreadItem
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.domain.entity.TypingUser
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable
import org.json.JSONObject

interface ChatMessagesRepo {
    /**
     * Every parameter is nullable, so the interface requires no field. The result is
     * Response<Any>, which leaves the payload type open.
     */
    fun sendMessage(chatId: String?,
                    text: String?,
                    files: List<AttachedFile>?,
                    ref: String?,
                    user_info: HashMap<String, JSONObject>?,
                    is_group: Int?,
                    update: Int?): Observable<Response<Any>>

    fun getChatMessage(chatId: String?, msgIndex: Int?): Observable<ResponseList<MessageItem>>

    fun deleteThread(thread_id: String?, is_group: Int?, type: Int?): Observable<Response<None>>

    fun updateUserStatus(threadID: String?, firebaseKey: String): Observable<Response<None>>

    fun setTypingStatus(chatId: String?, status: Int?): Observable<Response<None>>

    fun getChatItem(thread_id: String?): Observable<Response<ChatItem>>

    /**
     * These LiveData streams deliver only to observers whose LifecycleOwner is at least started.
     * The Observable calls instead need explicit disposal.
     */
    fun liveChatMessage(): LiveData<MessageItem>

    fun liveTypingUser(): LiveData<TypingUser>

    fun liveDeleteThread(): LiveData<DeletedThreadItem>

    /**
     * Unlike the other calls, this returns a status code as an Int rather than an entity.
     */
    fun observeChatStatus(thread_id: String?): Observable<Response<Int>>
}
