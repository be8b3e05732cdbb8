/*
 * Backs the group details screen, where each action goes through fetch with this object, weakly
 * held, as its ResultCallback. Each success handler either posts its result to a LiveData or
 * reloads the members. Removing or adding members calls getMembers again, so the member list shown
 * comes from the server after every change. Failures of any request type only set errorLiveData,
 * and onRequestStart does nothing, so no loading state is posted.
 */
package com.oa.v2.school.presentation.main.messages

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ChatMembers
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.messages.ChatGroupUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

/**
 * A group's details: its members, its name, description and photo, the users to add (page by page,
 * from 1), and deleting it.
 */
class ChatGroupDetailsViewModel @Inject constructor(private val useCases: ChatGroupUseCases) : BaseViewModel(), ResultCallback {

    /**
     * Read anew on each call, never captured; it must be set before calling getMembers or any
     * other method that passes it on.
     */
    var chatId: String? = null

    /**
     * Replaced whole by each getMembers result.
     */
    val membersLiveData = MutableLiveData<ResponseList<ChatMembers>>()
    /** Every user loaded who could be added. */
    val usersLiveData = MutableLiveData<ResponseList<ListUsers>>()
    /**
     * Success(true) when the last page of getUsers came back null or empty, so the screen can stop
     * asking for more.
     */
    val hasCompleted = MutableLiveData<Response<Boolean>>()
    /** A change of the group's info: the photo's upload progress (UploadData), then the change made. */
    val updatedLiveData = SingleLiveData<Response<Any>>()
    val deletedLiveData = SingleLiveData<Boolean>()

    /**
     * Holds the pages of getUsers in order; page 1 clears it first, so a new search starts over.
     */
    private val users = arrayListOf<ListUsers>()

    fun getMembers() {
        fetch(useCases.getMembers(chatId), RequestType.CHAT_MEMBERS, weaken(this)) { membersLiveData.value = it }
    }

    fun removeMember(member: ChatMembers) {
        // The list is fetched again instead of edited here, so it shows what the server kept.
        fetch(useCases.removeMember(member), RequestType.CHAT_ACTION, weaken(this)) { getMembers() }
    }

    fun updateGroupInfo(name: String?, description: String?, photo: String? = null) {
        fetch(useCases.updateGroupInfo(chatId, name, description, photo), RequestType.CHAT_ACTION, weaken(this)) { updatedLiveData.value = it }
    }

    fun deleteGroup() {
        fetch(useCases.deleteGroup(chatId), RequestType.CHAT_ACTION, weaken(this)) { deletedLiveData.value = true }
    }

    fun getUsers(page: Int, search: String = "") {
        fetch(useCases.getUsersToAdd(chatId, search, page), RequestType.CHAT_USERS, weaken(this)) { response ->
            if (page == 1) users.clear()
            // For example, page 1 with 20 users and then page 2 with 15 gives 35, and a new search
            // at page 1 drops all 35 before adding its own.
            users.addAll(response.data.orEmpty())
            hasCompleted.value = Response.success(response.data.isNullOrEmpty())
            // A copy is posted, so later pages never change a list an observer already holds.
            usersLiveData.value = ResponseList.successList(users.toList())
        }
    }

    fun addMembers(chosen: List<ListUsers>) {
        fetch(useCases.addMembers(chatId, chosen), RequestType.CHAT_ACTION, weaken(this)) { getMembers() }
    }

    override fun onRequestStart(requestType: RequestType) {}

    /**
     * Every failure, whatever its request type, only passes its message to errorLiveData.
     */
    override fun onRequestError(requestType: RequestType, error: Throwable) {
        errorLiveData.value = error.message
    }
}
