/*
 * Declares the notification operations, bound to NotifRepoImpl in NotifModule. The list fetches
 * take the same parameters from both sources, so callers can swap or concatenate them. There are
 * also lookups of a notification's class and class feed, a reconnect, and a LiveData of pushed
 * notifications.
 */
package com.oa.v2.school.data.repo.notif

import androidx.lifecycle.LiveData
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import io.reactivex.Observable

interface NotifRepo {
    fun getNotificationsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, page: Int?): Observable<ResponseList<NotifItem>>

    fun getNotificationsFromLocal(uid: Long?, auth: Int?, schoolId: Int?, page: Int?): Observable<ResponseList<NotifItem>>

    fun getNotificationinClass(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<ClassItem>>

    fun getNotificationinClassFeed(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<NotifResponse>>

    /**
     * Returns nothing, so callers get no signal when reconnecting finishes or fails.
     */
    fun forceReconnect(user: User?)

    fun liveNotifList(): LiveData<NotifItem>
}
