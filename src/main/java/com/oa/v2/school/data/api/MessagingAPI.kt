package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.data.model.MessageItem
import com.oa.v2.school.domain.entity.None
import io.reactivex.Observable
import org.json.JSONObject

/**
 * The chat calls, made over the chat server's socket for the signed-in user. user_info and
 * userList name users by index ("0", "1", ...), each as {uid, auth} (md5).
 */
interface MessagingAPI {

    /** A page (from 0) of the user's threads, newest first; a search keeps those whose name has it. */
    fun getChatList(page: Int, search: String?): Observable<ResponseListAPI<ChatItem>>

    /** The ids of the user's threads with unseen messages. */
    fun getUnseenThreads(): Observable<ResponseListAPI<String>>

    /** A null chatId starts a thread with the users of user_info (a group when is_group is 1). */
    fun sendMessage(chatId: String?, text: String?, files: List<String>, fileType: Int?, ref: String?,
                    user_info: HashMap<String, JSONObject>?, is_group: Int?, update: Int?): Observable<ResponseAPI<Any>>

    /** A page (from 1, the latest) of a thread's messages, oldest first. */
    fun getMessages(chatId: String?, msgIndex: Int?): Observable<ResponseListAPI<MessageItem>>

    /** type 1 deletes (a group: for everyone, by its creator; a one-to-one thread: for the user), 0 leaves a group. */
    fun deleteConvo(thread_id: String?, is_group: Int?, type: Int?): Observable<ResponseAPI<None>>

    /** Marks the thread seen by the member named by firebaseKey. */
    fun updateUserStatus(threadID: String?, firebaseKey: String): Observable<ResponseAPI<None>>

    fun setTypingStatus(chatId: String?, status: Int?): Observable<ResponseAPI<None>>

    /** The thread with its members. */
    fun getChatItem(thread_id: String?): Observable<ResponseAPI<ChatItem>>

    /** 1 while the user is a member of the thread, else 0. */
    fun observeChatStatus(thread_id: String?): Observable<ResponseAPI<Int>>

    /** Forgets the open thread the calls asked for. */
    fun unSubscribe()

    fun getGroupMembers(thread_id: String): Observable<ResponseListAPI<ChatMembersModel>>

    fun removeMembers(firebase_key: String?, thread_id: String?): Observable<ResponseAPI<None>>

    /** A blank attachment keeps the group's photo. */
    fun updateGroupInfo(thread_id: String?, type: String?, name: String?, description: String?, attachment: String): Observable<ResponseAPI<Any>>

    /** The key of the user with md5 uid and auth (see UserKeyModel). */
    fun getUserByKey(uid: String?, auth: String?): Observable<ResponseAPI<String>>

    /** The members of a thread, as uid and auth. */
    fun getMembersCreds(thread_id: String?): Observable<ResponseListAPI<ChatMembersModel>>

    fun addGroupMembers(thread_id: String?, userList: HashMap<String, JSONObject>): Observable<ResponseAPI<None>>
}
