/*
 * Merges paged results and live pushes into one map keyed by id, in descending id order, and posts
 * a fresh copy after each merge. Items without an id are dropped. The live source is observed
 * forever, so observeNotifications removes any earlier observer first and onCleared removes it at
 * the end.
 */
package com.oa.v2.school.presentation.notif

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.oa.v2.school.common.weaken
import com.oa.v2.school.domain.common.RequestType
import com.oa.v2.school.domain.common.ResultCallback
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.domain.notif.NotifUseCases
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.common.ResponseList
import javax.inject.Inject

/**
 * The notifications tab: every notification loaded so far (pages of 10, then those arriving
 * live), newest first, one per id.
 */
class NotifViewModel @Inject constructor(private val notifUseCases: NotifUseCases) : BaseViewModel(), ResultCallback {

    val notifListLiveData = MutableLiveData<ResponseList<NotifItem>>()

    /**
     * reverseOrder gives descending ids, so ids 3, 9 and 5 show as 9, 5, 3; a repeated id replaces
     * the earlier item.
     */
    private val notifs = sortedMapOf<Long, NotifItem>(reverseOrder())
    private var liveNotif: LiveData<NotifItem>? = null
    /**
     * A live item goes through add as a one-item success result.
     */
    private val liveNotifObserver = Observer<NotifItem> { add(ResponseList.successList(listOf(it))) }

    fun getNotifications(page: Int = 1) {
        fetch(notifUseCases.getNotifications(page), RequestType.NOTIFICATIONS, weaken(this)) { add(it) }
    }

    fun observeNotifications() {
        liveNotif?.removeObserver(liveNotifObserver)
        liveNotif = notifUseCases.liveNotifList().also { it.observeForever(liveNotifObserver) }
    }

    private fun add(result: ResponseList<NotifItem>) {
        result.data?.forEach { item -> item.id?.let { notifs[it] = item } }
        // The result's other fields are kept, with its data replaced by the whole merged list.
        notifListLiveData.value = result.copy(data = notifs.values.toList())
    }

    override fun onRequestStart(requestType: RequestType) {}

    override fun onRequestError(requestType: RequestType, error: Throwable) {
        // An error still carries the list loaded so far.
        notifListLiveData.value = ResponseList.errorList(error, notifs.values.toList())
    }

    override fun onCleared() {
        liveNotif?.removeObserver(liveNotifObserver)
        super.onCleared()
    }
}
