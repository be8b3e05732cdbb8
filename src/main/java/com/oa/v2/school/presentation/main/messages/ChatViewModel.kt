package com.oa.v2.school.presentation.main.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.AttachedFile
import com.oa.v2.school.domain.entity.ChatItem
import com.oa.v2.school.domain.entity.ListUsers
import com.oa.v2.school.domain.entity.MessageItem
import com.oa.v2.school.domain.entity.TypingUser
import com.oa.v2.school.domain.messages.ChatMessagesUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.oa.v2.school.presentation.common.SingleLiveData
import javax.inject.Inject

/**
 * An open thread: its messages page by page (from 1, the latest), those that come while it is
 * open, who is typing, and what the user writes. A new chat has no chatId but the users it is
 * with, until its first message has made the thread.
 */
class ChatViewModel @Inject constructor(private val useCases: ChatMessagesUseCases) : BaseViewModel(), ResultCallback {

    var chatId: String? = null
    var users: List<ListUsers>? = null

    val chatItemLiveData = MutableLiveData<Response<ChatItem>>()
    /** Every message loaded, oldest first. */
    val messagesLiveData = MutableLiveData<ResponseList<MessageItem>>()
    /** True once an earlier page comes back empty. */
    val hasCompleted = MutableLiveData<Response<Boolean>>()
    /** Sending: the upload's progress (UploadData), then the message sent. */
    val sentLiveData = SingleLiveData<Response<Any>>()

    private val messages = arrayListOf<MessageItem>()

    /** The messages that come, each of this thread added to the list, while observed. */
    val liveMessage: LiveData<MessageItem> = useCases.liveChatMessage().map { message ->
        if (chatId == null && message.isSender == 1) chatId = message.thread_id
        if (message.thread_id == chatId) {
            messages.add(message)
            messagesLiveData.value = ResponseList.successList(messages.toList())
        }
        message
    }

    /** Who is typing in this thread, while observed. */
    val typingLiveData: LiveData<TypingUser> = MediatorLiveData<TypingUser>().apply {
        addSource(useCases.liveTypingUser()) { if (it.thread_id == chatId) value = it }
    }

    fun getChatItem() {
        fetch(useCases.getChatItem(chatId), RequestType.CHAT_MESSAGES, weaken(this)) { chatItemLiveData.value = it }
    }

    fun getMessages(page: Int) {
        fetch(useCases.getMessages(chatId, page), RequestType.CHAT_MESSAGES, weaken(this)) { response ->
            if (page == 1) messages.clear()
            messages.addAll(0, response.data.orEmpty())
            hasCompleted.value = Response.success(response.data.isNullOrEmpty())
            messagesLiveData.value = ResponseList.successList(messages.toList())
        }
    }

    fun sendMessage(text: String?, files: List<AttachedFile>? = null) {
        fetch(useCases.sendMessage(chatId, text, files, users), RequestType.CHAT_SEND, weaken(this)) { sentLiveData.value = it }
    }

    fun setTyping(typing: Boolean) {
        fetch(useCases.setTyping(chatId, typing), RequestType.CHAT_ACTION, weaken(this)) {}
    }

    override fun onRequestStart(requestType: RequestType) {}

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        if (requestType == RequestType.CHAT_SEND) sentLiveData.value = Response.error(error)
        errorLiveData.value = error.message
    }
}
