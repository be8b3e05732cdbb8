package com.oa.v2.school.domain.notif

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.parseError
import com.oa.v2.school.common.parseErrorList
import com.oa.v2.school.data.api.NotificationAPI
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.model.NotifCount
import com.oa.v2.school.data.repo.notif.NotifRepo
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Notification calls for the signed-in user (uid and type from Preferences). Each request ends
 * with its first reply (the replies come on shared streams that stay open) or with its timeout,
 * as an error response.
 */
class NotifInteractor @Inject constructor(private val notifRepo: NotifRepo,
                                          private val notificationAPI: NotificationAPI,
                                          private val preferences: Preferences) : NotifUseCases {

    /**
     * The cached page first, then the server's, which also refreshes the cache.
     */
    override fun getNotifications(page: Int) = preferences.readUser().let { user ->
        Observable.concat(notifRepo.getNotificationsFromLocal(user?.uid, user?.userType, AppDelegate.SCHOOL_ID, page),
                notifRepo.getNotificationsFromRemote(user?.uid, user?.userType, AppDelegate.SCHOOL_ID, page).take(1))
                .parseErrorList()
    }

    override fun liveNotifList() = notifRepo.liveNotifList()

    override fun getNotifCount() = preferences.readUser().let { notificationAPI.getNotifCount(it?.uid, it?.userType).countReply() }

    /**
     * Every count the service sends from now on (update_count after a change).
     */
    override fun observeNotifCount(): Observable<Response<Int>> = NotifCount.subject.map { Response.success(it) }

    override fun notifTabSeen(ids: List<Long>) = preferences.readUser().let { notificationAPI.tabSeen(it?.uid, it?.userType, ids).countReply() }

    override fun markAllNotifAsRead() = preferences.readUser().let { notificationAPI.markAllAsRead(it?.uid, it?.userType).countReply() }

    override fun getNotificationinClass(notifID: Long?) = preferences.readUser().let {
        notifRepo.getNotificationinClass(it?.uid, it?.userType, notifID).parseError()
    }

    override fun getNotificationinClassFeed(notifID: Long?) = preferences.readUser().let {
        notifRepo.getNotificationinClassFeed(it?.uid, it?.userType, notifID).parseError()
    }

    override fun forceReconnect() = notifRepo.forceReconnect(preferences.readUser())

    private fun Observable<ResponseAPI<Int>>.countReply(): Observable<Response<Int>> = take(1).flatMap {
        if (it.status == 1) Observable.just(Response.success<Int>(it.data)) else Observable.error<Response<Int>>(Throwable(it.message))
    }.parseError()
}
