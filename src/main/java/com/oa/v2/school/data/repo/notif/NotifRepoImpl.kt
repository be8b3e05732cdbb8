/*
 * Serves notifications from the server and from the local Realm store, and relays pushed
 * notifications to observers. A remote fetch maps the reply for the caller and also writes the raw
 * models into Realm, which the local fetch later reads back and cuts into pages of ten. The
 * lifecycle of the given owner drives the push path: on start the class subscribes to
 * NotifItemModel.subject and posts each single model into a LiveData that liveNotifList exposes as
 * NotifItem values, and on destroy it ends that subscription.
 */
package com.oa.v2.school.data.repo.notif

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.map

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.NotifAPI
import com.oa.v2.school.data.api.NotificationAPI
import com.oa.v2.school.data.model.NotifItemModel
import com.oa.v2.school.data.model.NotifItemModelDao
import com.oa.v2.school.data.model.NotifItemModelMapper
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.NotifItem
import com.oa.v2.school.domain.entity.NotifResponse
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.realm.Realm

import javax.inject.Inject

class NotifRepoImpl @Inject constructor(
    private val notificationAPI: NotificationAPI,
    private val notifAPI: NotifAPI,
    private val notifItemModelDao: NotifItemModelDao,
    private val notifItemModelMapper: NotifItemModelMapper,
    private val rxSched: RxSched,
    private val context: Context,
    lifeCycleOwner: LifecycleOwner
) : NotifRepo, LifecycleObserver {

    /**
     * Holds the last pushed model; observers of liveNotifList see each new value converted by
     * notifItemModelMapper.
     */
    private val liveNotifListModel = MutableLiveData<NotifItemModel>()
    /**
     * Once disposed in onDestroy, anything added later is disposed at once, so a start after
     * destroy keeps no subscription.
     */
    private val disposable = CompositeDisposable()

    init {
        lifeCycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Emits the mapped list when the reply status is 1, and otherwise an error carrying the server
     * message.
     */
    override fun getNotificationsFromRemote(uid: Long?, auth: Int?, schoolId: Int?, page: Int?): Observable<ResponseList<NotifItem>> {
        return notificationAPI
                .getNotifList(uid, auth, page)
                .flatMap {
                    when (it.status) {
                        1 -> {
                            val list = ArrayList<NotifItem>()

                            it.data?.forEach {
                                list.add(notifItemModelMapper.toOutput(it))
                            }

                            // Only a non-empty reply is saved, in one transaction on the Realm
                            // configured for NotifItemModel, or the default Realm if none is;
                            // insertOrUpdate updates stored objects that share a primary key.
                            it.data?.let {
                                if (it.size > 0) {
                                    val realm = RealmConfigStore.fetchConfiguration(NotifItemModel::class.java)?.realm()
                                            ?: Realm.getDefaultInstance()

                                    realm.transaction { realmInstance ->
                                        realmInstance.insertOrUpdate(it)
                                    }
                                }
                            }

                            list.handleList()
                        }
                        else      -> Observable.error(Throwable(it.message))
                    }
                }
    }

    /**
     * Reads every stored model through NotifLocalSpecification and returns one page of it; a null
     * page or an empty store gives an empty list.
     */
    override fun getNotificationsFromLocal(uid: Long?, auth: Int?, schoolId: Int?, page: Int?): Observable<ResponseList<NotifItem>> {

        return Observable.just(notifItemModelDao.getAll(NotifLocalSpecification()))
        .flatMap {
            val list = ArrayList<NotifItem>()

            var res: List<NotifItemModel> = emptyList()

            if (it.isNotEmpty()) {
                val countPerPage = 10
                if (page != null) {
                    val listSize = it.size
                    // toIndex is page times ten, capped at the store size.
                    val toIndex = if (listSize < page * countPerPage) it.size else page * countPerPage
                    // Example with 25 stored items: page 2 gives items 10 to 19, page 3 gives 20
                    // to 24, page 4 starts at min(30, 25) = 25 and is empty, and page 0 gives an
                    // empty range.
                    res = it.subList(minOf(if (page > 1) (page - 1) * countPerPage else 0, toIndex), toIndex)
                }
            }

            res.let {
                it.forEach {
                    list.add(notifItemModelMapper.toOutput(it))
                }
            }

            list.handleList()
        }
    }

    override fun getNotificationinClass(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<ClassItem>> {
        return notifAPI.getNotificationinClass("Notification", "GlobalNotif", "getNotificationContents", uid, auth, AppDelegate.SCHOOL_ID, notifID)
                .flatMap(NotificationInClassMapper())
    }

    override fun getNotificationinClassFeed(uid: Long?, auth: Int?, notifID: Long?): Observable<Response<NotifResponse>> {
        // Same request as getNotificationinClass with an extra argument of 1, mapped by
        // NotificationInClassFeedMapper.
        return notifAPI.getNotificationinClassFeed("Notification", "GlobalNotif", "getNotificationContents", uid, auth,1, AppDelegate.SCHOOL_ID, notifID)
                .flatMap(NotificationInClassFeedMapper())
    }

    /**
     * The application context must be an AppDelegate and user must not be null, or this throws.
     */
    override fun forceReconnect(user: User?) {
        (context.applicationContext as AppDelegate).connectMqtt(user!!)
    }

    override fun liveNotifList(): LiveData<NotifItem> {
        return liveNotifListModel.map {
            notifItemModelMapper.toOutput(it)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // A later start subscribes in place of the last one.
        disposable.clear()
        // Values are handled on the ui scheduler; list emissions are skipped, and anything else is
        // cast to NotifItemModel, so a value of another type would fail the cast.
        NotifItemModel.subject.subscribeOn(rxSched.io())
                .observeOn(rxSched.ui())
                .subscribe {
                    if (it !is List<*>) {
                        liveNotifListModel.postValue(it as NotifItemModel)
                    }
                }.addTo(disposable)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Disposes rather than clears, so the composite takes no further subscriptions.
        disposable.dispose()
    }
}
