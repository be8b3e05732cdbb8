package com.oa.v2.school.presentation.main.messages

import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.messages.ChatUsersUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

/**
 * The new-chat user picker: the users page by page (from 1), then the thread to open with those
 * chosen.
 */
class ChatUsersViewModel @Inject constructor(private val useCases: ChatUsersUseCases) : BaseViewModel(), ResultCallback {

    /** Every user loaded for the search. */
    val usersLiveData = MutableLiveData<ResponseList<ListUsers>>()
    /** True once a page comes back empty. */
    val hasCompleted = MutableLiveData<Response<Boolean>>()
    /** The id of the thread the user already has with the chosen users; null: a new chat. */
    val threadLiveData = SingleLiveData<Response<String?>>()

    private val users = arrayListOf<ListUsers>()

    fun getUsers(page: Int, search: String = "") {
        fetch(useCases.getUsers(search, page), RequestType.CHAT_USERS, weaken(this)) { response ->
            if (page == 1) users.clear()
            users.addAll(response.data.orEmpty())
            hasCompleted.value = Response.success(response.data.isNullOrEmpty())
            usersLiveData.value = ResponseList.successList(users.toList())
        }
    }

    fun startChat(chosen: List<ListUsers>) {
        fetch(useCases.findThread(chosen), RequestType.CHAT_USERS, weaken(this)) {
            threadLiveData.value = Response.success(it.data?.firstOrNull()?.key)
        }
    }

    override fun onRequestStart(requestType: RequestType) {}

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        errorLiveData.value = error.message
    }
}
