/*
 * Holds the LiveData the main shell observes. Each fetch passes weaken(this) as its callback and
 * writes the result straight into its LiveData. Every notification count request (get, observe,
 * seen, mark all read) lands in notifCountLiveData, and every chat count request lands in
 * chatCountLiveData. A forever observer on the live notification stream wraps each item as a
 * one-item success list. It is attached in init and removed in onCleared, so only clearing the
 * view model releases it.
 */
package com.oa.v2.school.presentation.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.classes.ClassUseCases
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.messages.ChatCountUseCases
import com.oa.v2.school.domain.notif.NotifUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import javax.inject.Inject

/**
 * The main shell: the notification and chat badges, the notifications arriving live, and the
 * account and SIS states the shell acts on.
 */
class MainViewModel @Inject constructor(private val notifUseCases: NotifUseCases,
                                        private val chatCountUseCases: ChatCountUseCases,
                                        private val classUseCases: ClassUseCases) : BaseViewModel(), ResultCallback {

    val newNotifLiveData = MutableLiveData<ResponseList<NotifItem>>()
    val notifCountLiveData = MutableLiveData<Response<Int>>()
    val chatCountLiveData = MutableLiveData<Response<List<String>>>()
    val bindStatus = MutableLiveData<Response<Boolean>>()
    val accStatusLiveData = MutableLiveData<Response<User>>()
    val signOutLiveData = MutableLiveData<Boolean>()
    val reselectedIndexLiveData = MutableLiveData<Int>()
    /**
     * true asks the class feed on screen to open its pending posts.
     */
    val isPendingLiveData = MutableLiveData<Boolean>()

    /**
     * Taken once at construction, so the same stream instance is used both to observe and to
     * remove the observer.
     */
    private val liveNotif = notifUseCases.liveNotifList()
    private val liveNotifObserver = Observer<NotifItem> { newNotifLiveData.value = ResponseList.successList(listOf(it)) }

    init {
        // observeForever has no lifecycle owner, so the observer stays active until onCleared
        // removes it.
        liveNotif.observeForever(liveNotifObserver)
    }

    fun getNotifCount() = fetch(notifUseCases.getNotifCount(), RequestType.NOTIF_COUNT, weaken(this)) { notifCountLiveData.value = it }

    fun observeNotifCount() = fetch(notifUseCases.observeNotifCount(), RequestType.NOTIF_COUNT, weaken(this)) { notifCountLiveData.value = it }

    /**
     * The result replaces the count, as with the other count requests.
     */
    fun notifTabSeen(ids: List<Long>) = fetch(notifUseCases.notifTabSeen(ids), RequestType.NOTIF_COUNT, weaken(this)) { notifCountLiveData.value = it }

    fun markAllNotifAsRead() = fetch(notifUseCases.markAllNotifAsRead(), RequestType.NOTIF_COUNT, weaken(this)) { notifCountLiveData.value = it }

    fun getChatCount() = fetch(chatCountUseCases.getChatCount(), RequestType.CHAT_COUNT, weaken(this)) { chatCountLiveData.value = it }

    fun observeChatCount() = fetch(chatCountUseCases.observeChatCount(), RequestType.CHAT_COUNT, weaken(this)) { chatCountLiveData.value = it }

    fun hasClassList() = classUseCases.hasClassList()

    /**
     * Both hooks are empty, so starting or failing these requests changes no LiveData here.
     */
    override fun onRequestStart(requestType: RequestType) {}

    override fun onRequestError(requestType: RequestType, error: Throwable) {}

    override fun onCleared() {
        liveNotif.removeObserver(liveNotifObserver)
        super.onCleared()
    }
}
