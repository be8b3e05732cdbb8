package com.oa.v2.school.data.api

import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.NotifItemModel
import io.reactivex.Observable

/**
 * The notification service, reached over MQTT (NotificationAPIImpl). request is the page, from 1;
 * the Int replies are the user's unread count.
 */
interface NotificationAPI {
    fun getNotifList(uid: Long?, auth: Int?, request: Int?): Observable<ResponseListAPI<NotifItemModel>>

    fun getNotifCount(uid: Long?, auth: Int?): Observable<ResponseAPI<Int>>

    fun tabSeen(uid: Long?, auth: Int?, ids: List<Long>?): Observable<ResponseAPI<Int>>

    fun markAllAsRead(uid: Long?, auth: Int?): Observable<ResponseAPI<Int>>
}
