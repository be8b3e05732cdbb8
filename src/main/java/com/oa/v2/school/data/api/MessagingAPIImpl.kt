/*
 * Implements MessagingAPI as request and answer over the chat socket: payload builds the JSON body
 * with the user's hashed identity, ask sends it and waits on an answer stream, and done turns a
 * numeric answer into a ResponseAPI or an error. The read calls filter their stream by type,
 * thread id or uid and auth, so only a fitting item ends the wait. Every envelope is built here
 * with 1 as its first argument, and a failure shows only as an error. Nothing goes out until a
 * caller subscribes, and each new subscription sends the request again.
 */
package com.oa.v2.school.data.api

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.data.model.MessageItem
import com.oa.v2.school.data.model.UserKeyModel
import com.oa.v2.school.data.model.infoResponse
import com.oa.v2.school.data.model.unseenThreads
import com.oa.v2.school.data.model.userCredsList
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.None
import io.reactivex.Completable
import io.reactivex.Observable
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Each call goes out through AppDelegate.send as a socket event named after what it asks for,
 * carrying the user's md5 uid and auth, so the server knows whose socket it is. The answer comes
 * back on the stream AppDelegate's handler feeds (the first one that matches, within 10 seconds);
 * requests that change something are answered with a number: 1 done, 0 refused.
 */
class MessagingAPIImpl @Inject constructor(private val preferences: Preferences) : MessagingAPI {

    /**
     * getChatItem reads single items from the same ChatItem.subject, so this call takes only a
     * list, and filterIsInstance drops any element that is not a ChatItem.
     */
    override fun getChatList(page: Int, search: String?) =
            ask("get_thread_info", payload("page" to page, "search" to search), ChatItem.subject.filter { it is List<*> })
                    .map { ResponseListAPI(1, (it as List<*>).filterIsInstance<ChatItem>()) }

    /**
     * Each id from the unseenThreads stream is turned to a String with toString.
     */
    override fun getUnseenThreads() =
            ask("unseen_threads", payload(), unseenThreads).map { ResponseListAPI(1, it.map { id -> id.toString() }) }

    /**
     * done<Any> makes the result ResponseAPI<Any>, as the interface asks, though the payload is
     * None. files becomes a JSON array and user_info a JSON object; a null chatId leaves thread_id
     * out.
     */
    override fun sendMessage(chatId: String?, text: String?, files: List<String>, fileType: Int?, ref: String?,
                             user_info: HashMap<String, JSONObject>?, is_group: Int?, update: Int?) =
            done<Any>("send_message", payload("thread_id" to chatId, "message" to text, "files" to files,
                    "file_type" to fileType, "ref" to ref, "user_info" to user_info, "is_group" to is_group, "update" to update), None())

    // The first page names the open thread: it is kept, to be sent again when the socket reconnects,
    // until unSubscribe.
    override fun getMessages(chatId: String?, msgIndex: Int?) =
            ask("get_message", payload("thread_id" to chatId, "page" to msgIndex), MessageItem.subject.filter { it is List<*> }, msgIndex == 1)
                    .map { ResponseListAPI(1, (it as List<*>).filterIsInstance<MessageItem>()) }

    override fun deleteConvo(thread_id: String?, is_group: Int?, type: Int?) =
            done("delete_convo", payload("thread_id" to thread_id, "is_group" to is_group, "type" to type), None())

    override fun updateUserStatus(threadID: String?, firebaseKey: String) =
            done("update_user_status", payload("thread_id" to threadID, "key" to firebaseKey), None())

    override fun setTypingStatus(chatId: String?, status: Int?) =
            done("set_typing", payload("thread_id" to chatId, "status" to status), None())

    /**
     * Only a ChatItem whose id equals thread_id and whose listMembers is set ends the wait, so
     * lists and items for other threads are skipped.
     */
    override fun getChatItem(thread_id: String?) =
            ask("get_thread_details", payload("thread_id" to thread_id),
                    ChatItem.subject.filter { it is ChatItem && it.id == thread_id && it.listMembers != null })
                    .map { ResponseAPI(1, it as ChatItem) }

    /**
     * The number on infoResponse itself becomes the payload; done also reads infoResponse, so
     * whichever number arrives first is taken.
     */
    override fun observeChatStatus(thread_id: String?) =
            ask("chat_status", payload("thread_id" to thread_id), infoResponse).map { ResponseAPI(1, it) }

    /**
     * Names the get_message topic that getMessages marks to be resent for its first page.
     */
    override fun unSubscribe() = AppDelegate.removeSendAlways("get_message", null)

    override fun getGroupMembers(thread_id: String) =
            ask("get_members", payload("thread_id" to thread_id), ChatMembersModel.subject).map { ResponseListAPI(1, it) }

    override fun removeMembers(firebase_key: String?, thread_id: String?) =
            done("remove_members", payload("thread_id" to thread_id, "key" to firebase_key), None())

    override fun updateGroupInfo(thread_id: String?, type: String?, name: String?, description: String?, attachment: String) =
            done<Any>("update_group_info", payload("thread_id" to thread_id, "type" to type, "name" to name,
                    "description" to description, "attachment" to attachment), None())

    /**
     * The reply's uid and auth must equal the ones asked for. The request sends them as key_uid
     * and key_auth, since payload already fills uid and auth with the caller's hashes and put
     * would overwrite them.
     */
    override fun getUserByKey(uid: String?, auth: String?) =
            ask("get_user_key", payload("key_uid" to uid, "key_auth" to auth), UserKeyModel.subject.filter { it.uid == uid && it.auth == auth })
                    .map { ResponseAPI(1, it.key) }

    override fun getMembersCreds(thread_id: String?) =
            ask("user_creds", payload("thread_id" to thread_id), userCredsList).map { ResponseListAPI(1, it.filterIsInstance<ChatMembersModel>()) }

    override fun addGroupMembers(thread_id: String?, userList: HashMap<String, JSONObject>) =
            done("add_members", payload("thread_id" to thread_id, "users" to userList), None())

    private fun payload(vararg fields: Pair<String, Any?>): JSONObject {
        // With no stored user, user?.uid is null and toString gives "null", so both fields hash
        // the text "null".
        val user = preferences.readUser()
        return JSONObject().put("uid", toMD5(user?.uid.toString())).put("auth", toMD5(user?.userType.toString())).apply {
            fields.forEach { (name, value) ->
                when (value) {
                    // A null value adds nothing, so optional fields are missing rather than JSON
                    // null; lists become JSONArray, maps JSONObject, and anything else is put as
                    // is.
                    null -> Unit
                    is List<*> -> put(name, JSONArray(value))
                    is Map<*, *> -> put(name, JSONObject(value))
                    else -> put(name, value)
                }
            }
        }
    }

    // The stream listens before the request goes out, so a quick answer is not missed.
    private fun <T> ask(topic: String, data: JSONObject, answers: Observable<T>, persist: Boolean = false): Observable<T> =
            answers.mergeWith(Completable.fromAction { AppDelegate.send(AppDelegate.SocketData(topic, data, persist)) })
                    .take(1)
                    .timeout(10, TimeUnit.SECONDS)

    private fun <T> done(topic: String, data: JSONObject, result: T): Observable<ResponseAPI<T>> =
            ask(topic, data, infoResponse).flatMap {
                // Only exactly 1 counts as done; 0 or any other number becomes an error carrying
                // the refusal message.
                if (it == 1) Observable.just(ResponseAPI(1, result))
                else Observable.error(Throwable("The chat server refused the request."))
            }
}
