/*
 * Declares the notification operations: paged lists, a live feed of arriving items, the count
 * fetched once or followed, calls that mark items or all as seen, lookups of a notification's
 * class and class feed by its id, and a forced reconnect.
 */
package com.oa.v2.school.domain.notif

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

/**
 * The notifications tab and badge. The Int results are the user's unread count.
 */
interface NotifUseCases {
    fun getNotifications(page: Int): Observable<ResponseList<NotifItem>>

    fun liveNotifList(): LiveData<NotifItem>

    fun getNotifCount(): Observable<Response<Int>>

    fun observeNotifCount(): Observable<Response<Int>>

    fun notifTabSeen(ids: List<Long>): Observable<Response<Int>>

    fun markAllNotifAsRead(): Observable<Response<Int>>

    fun getNotificationinClass(notifID: Long?): Observable<Response<ClassItem>>

    fun getNotificationinClassFeed(notifID: Long?): Observable<Response<NotifResponse>>

    fun forceReconnect()
}
