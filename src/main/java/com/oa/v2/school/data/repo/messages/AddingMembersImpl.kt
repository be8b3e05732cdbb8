/*
 * Lists chat users from the chat API and passes thread member lookups and additions to the
 * messaging API. getRemoteUsers handles its own reply: status 1 gives the mapped users minus the
 * caller's own account, and any other status becomes an Observable error carrying the server
 * message. getMembersCreds and addMembers leave reply handling to shared mapper functions applied
 * through flatMap. No local storage is involved, so every result depends on a network call.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handleList
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.ChatListAPI
import com.oa.v2.school.data.api.MessagingAPI
import com.oa.v2.school.data.model.ChatMembersModelMapper
import com.oa.v2.school.data.model.ChatUserModelMapper
import com.oa.v2.school.data.model.ListUsersModelMapper
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList

import io.reactivex.Observable

import java.util.ArrayList

import javax.inject.Inject

import org.json.JSONException
import org.json.JSONObject

class AddingMembersImpl @Inject constructor(private val chatListAPI: ChatListAPI,
                                            private val messagingAPI: MessagingAPI,
                                            private val chatUserModelMapper: ChatUserModelMapper,
                                            private val chatMembersModelMapper: ChatMembersModelMapper,
                                            private val listUsersModelMapper: ListUsersModelMapper) : AddingMembersRepo {

    override fun getRemoteUsers(uid: Long?,
                                auth: Int?,
                                school_id: Int?,
                                search: String?,
                                members: List<String>?,
                                page: Int?): Observable<ResponseList<ListUsers>> {
        // The request takes its school ID from AppDelegate.SCHOOL_ID, not from the school_id
        // parameter. The members list goes along so the server sees the current selection.
        return chatListAPI.getUsers(api = "Chat",
                school_id = AppDelegate.SCHOOL_ID,
                module = "EChat",
                function = "getUsers",
                auth = auth,
                user_id = uid,
                search = search,
                page = page,
                arrayMembers = members
        ).flatMap {
            when (it.status) {
                1 -> {
                    // Each member's auth and id are compared with MD5 hashes of the caller's auth
                    // and uid in string form. A member is dropped only when both match, and a null
                    // auth or uid is hashed as the text "null". For example, three returned
                    // members with one matching both hashes give two mapped ListUsers.
                    val result = ArrayList<ListUsers>()
                    // leave out the current user
                    it.data?.filter { member ->
                        !(member.auth == toMD5(auth.toString()) && member.id == toMD5(uid.toString()))
                    }?.forEach { member ->
                        result.add(listUsersModelMapper.toOutput(member))
                    }
                    // flatMap needs an ObservableSource here, which handleList builds from the
                    // list. An empty list still goes through handleList rather than being an
                    // error.
                    result.handleList()
                }
                else -> {
                    // Any status other than 1 ends the stream with this error instead of emitting
                    // a list.
                    Observable.error(Throwable(it.message))
                }
            }
        }
    }

    override fun getMembersCreds(thread_id: String?): Observable<ResponseList<String>> =
            messagingAPI.getMembersCreds(thread_id).flatMap(getMembersCredsMapper)

    @Throws(JSONException::class)
    override fun addMembers(thread_id: String?, userList: HashMap<String, JSONObject>): Observable<Response<None>> =
            messagingAPI.addGroupMembers(thread_id, userList).flatMap(addMembersMapper)

}
