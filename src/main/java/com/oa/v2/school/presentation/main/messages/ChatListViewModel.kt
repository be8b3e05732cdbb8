/*
 * Keeps one in-memory list of threads and posts a copy of it through showList after every change.
 * Paged loads, live updates, live removals, deletions and seen marks all edit that list. Paging
 * starts at index 0, which clears the list, and threads are matched by id, so a thread that comes
 * again replaces the one held instead of adding a second. Only CHAT_LIST requests post loading and
 * error states, and both carry the current list so the screen keeps showing it.
 */
package com.oa.v2.school.presentation.main.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.oa.v2.school.common.addOrReplace
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.messages.ChatListUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import com.oa.v2.school.presentation.common.Status
import javax.inject.Inject

/**
 * The Messages tab: the user's threads, page by page (from 0) and as they change.
 */
class ChatListViewModel @Inject constructor(private val chatListUseCases: ChatListUseCases) : BaseViewModel(), ResultCallback {

    /** Every thread loaded since the first page, with the changes that came since. */
    val chatItemLiveData = MutableLiveData<ResponseList<ChatItem>>()
    /** True once a page comes back empty. */
    val hasCompleted = MutableLiveData<Response<Boolean>>()
    /** While observed, threads the user no longer has are removed from the store. */
    val deletedThreadItemLiveData = chatListUseCases.liveDeleteThread()
    /** "uid-auth" (md5) of the user, as threads name their creator. */
    val creds: String? get() = chatListUseCases.creds()

    /**
     * Fires once per successful setSeen; it is exposed only as read-only LiveData through
     * isSeenSingleData.
     */
    private val isSeen = SingleLiveData<Boolean>()
    /**
     * The one list every handler edits; observers only ever receive copies of it.
     */
    private val chatList = arrayListOf<ChatItem>()

    fun isSeenSingleData(): LiveData<Boolean> = isSeen

    fun getChatList(index: Int, search: String = "") {
        fetch(chatListUseCases.getChatList(index, search), RequestType.CHAT_LIST, weaken(this)) { response ->
            if (index == 0) chatList.clear()
            // Matching by id means a thread already loaded, for example from a live update, is
            // replaced rather than listed twice.
            response.data?.forEach { item -> chatList.addOrReplace(item) { it.id == item.id } }
            hasCompleted.value = Response.success(response.data.isNullOrEmpty())
            showList()
        }
    }

    fun observeLiveChatList() {
        // Each thread pushed by the use case is merged by id, the same way as a page.
        fetch(chatListUseCases.observeChatList(), RequestType.CHAT_LIVE, weaken(this)) { item ->
            chatList.addOrReplace(item) { it.id == item.id }
            showList()
        }
    }

    fun observeRemoveChatList() {
        // The list is posted again only if a thread with that id was really in it.
        fetch(chatListUseCases.observeRemovedThreads(), RequestType.CHAT_LIVE, weaken(this)) { id ->
            if (chatList.removeAll { it.id == id }) showList()
        }
    }

    fun deleteChat(item: ChatItem, delete: Boolean) {
        // The thread leaves the local list only after the request succeeds; delete is handed to
        // the use case as given.
        fetch(chatListUseCases.deleteChat(item, delete), RequestType.CHAT_ACTION, weaken(this)) {
            chatList.removeAll { it.id == item.id }
            showList()
        }
    }

    /**
     * Opening a thread marks it seen.
     */
    fun onView(item: ChatItem) {
        fetch(chatListUseCases.setSeen(item.id), RequestType.CHAT_ACTION, weaken(this)) {
            // If the thread is not in the list, no flag is set, but the list is still posted and
            // isSeen still fires.
            chatList.find { it.id == item.id }?.isSeen = true
            showList()
            isSeen.value = true
        }
    }

    private fun showList() {
        chatItemLiveData.value = ResponseList.successList(chatList.toList())
    }

    override fun onRequestStart(requestType: RequestType) {
        // LOADING carries the current list, so the threads stay on screen while a page loads.
        if (requestType == RequestType.CHAT_LIST) chatItemLiveData.value = ResponseList(Status.LOADING, chatList.toList(), null, null)
    }

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        // Other request types only report the message.
        if (requestType == RequestType.CHAT_LIST) chatItemLiveData.value = ResponseList.errorList(error, chatList.toList())
        errorLiveData.value = error.message
    }
}
