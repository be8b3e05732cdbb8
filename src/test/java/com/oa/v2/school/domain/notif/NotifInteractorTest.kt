/*
 * Every test builds a NotifInteractor over one NotifRepoImpl and one NotificationAPIImpl. connect
 * must run first for the count and page requests, which travel over MQTT and are otherwise never
 * published. getNotifications emits the cached page and then the server's page, so the tests take
 * the second value. Replies arrive on other threads, so values(n) waits for n items. disconnect
 * releases MQTT after each test so that the next one binds afresh.
 */
package com.oa.v2.school.domain.notif

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.bindMqttService
import com.oa.v2.school.injected
import com.oa.v2.school.presenceOf
import com.oa.v2.school.releaseMqtt
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.NotificationAPIImpl
import com.oa.v2.school.data.model.NotifItemModelDao
import com.oa.v2.school.data.model.NotifItemModelMapper
import com.oa.v2.school.data.repo.notif.NotifRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.FeedModule
import com.oa.v2.school.presentation.common.Status
import com.oa.v2.school.presentation.main.feed.FeedKit
import com.oa.v2.school.presentation.notif.NotifViewModel
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * The notification jobs through NotifInteractor, NotifRepoImpl and NotificationAPIImpl as
 * NotifModule joins them, over the app's MQTT client and the broker to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class NotifInteractorTest {
    private val app = RuntimeEnvironment.getApplication() as AppDelegate
    private val gson = AppModule().gson()
    private val api = NotificationAPIImpl(app, gson)
    private val repo = NotifRepoImpl(api, FeedModule.notifAPI(AppModule().retrofit(app, gson)), NotifItemModelDao(),
            NotifItemModelMapper(), RxSched(), app, FeedKit.Owner())

    /** Signs in, runs the MqttService the app's client binds, and reconnects through the repo. */
    private fun connect(uid: Long, type: Int): NotifInteractor {
        FeedKit.clearCache()
        val preferences = FeedKit.signIn(uid, type)
        bindMqttService(app)
        // Taken before reconnecting, so only a presence announced after this moment counts.
        val since = Instant.now()
        return NotifInteractor(repo, api, preferences).also {
            it.forceReconnect()
            // The app announces itself once its topics are subscribed.
            FeedKit.await { presenceOf(uid, type, since) == 1 }
        }
    }

    /**
     * Subscribes, waits until at least n values have arrived, and returns all of them.
     */
    private fun <T> Observable<T>.values(n: Int): List<T> = test().also { o -> FeedKit.await { o.values().size >= n } }.values()

    @After
    fun disconnect() = releaseMqtt(app)

    @Test
    fun pagesComeOverMqttAndAreCachedForLocalPaging() {
        val notif = connect(1001, 1)
        val (cached, page1) = notif.getNotifications(1).values(2).map { it.data!! }
        // clearCache left the local store empty, so the cached emission has no items.
        assertEquals(0, cached.size)
        // A page holds ten items, ordered by id from the newest.
        assertEquals(10, page1.size)
        assertEquals(page1.map { it.id }.sortedByDescending { it }, page1.map { it.id })
        assertTrue(page1.all { it.name!!.isNotBlank() && it.actionCode != null })
        val page2 = notif.getNotifications(2).values(2)[1].data!!
        // Page 2 holds only ids older than the last one on page 1.
        assertTrue(page2.isNotEmpty() && page2.all { it.id!! < page1.last().id!! })

        // Reads page by page from what the two server pages cached, so page 3 finds nothing.
        val local = { page: Int -> repo.getNotificationsFromLocal(1001, 1, 24, page).blockingFirst().data!!.map { it.id } }
        assertEquals(page1.map { it.id }, local(1))
        assertEquals(page2.map { it.id }, local(2))
        assertEquals(emptyList<Long>(), local(3))
    }

    @Test
    fun countFollowsTabSeenAndMarkAllRead() {
        val notif = connect(5001, 5)
        // Subscribed before any request, so every count the repo reports is recorded.
        val counts = notif.observeNotifCount().test()
        val count = notif.getNotifCount().values(1)[0].data!!
        // The unseen ids from the server's page.
        val unseen = notif.getNotifications(1).values(2)[1].data!!.filter { it.seen == 0 }.map { it.id!! }
        assertTrue(unseen.isNotEmpty())
        // Marking them seen lowers the count by their number.
        assertEquals(count - unseen.size, notif.notifTabSeen(unseen).values(1)[0].data)
        assertEquals(0, notif.markAllNotifAsRead().values(1)[0].data)
        assertEquals(0, notif.getNotifCount().values(1)[0].data)
        // The page's reply carries the count too.
        assertEquals(listOf(count, count, count - unseen.size, 0, 0), counts.values().map { it.data })
    }

    @Test
    fun aCountAndAPageAskedTogetherEachGetTheirReply() {
        val notif = connect(1001, 1)
        // Here the page is requested before the count, and below the order is reversed; both times
        // each request gets its own reply.
        val page = notif.getNotifications(1).test()
        notif.getNotifCount().values(1)
        FeedKit.await { page.values().size >= 2 }
        assertEquals(10, page.values()[1].data!!.size)

        val count = notif.getNotifCount().test()
        notif.getNotifications(1).values(2)
        FeedKit.await { count.values().isNotEmpty() }
        assertEquals(Status.SUCCESS, count.values()[0].status)
    }

    @Test
    fun liveNotificationsReachTheTabExceptTheUsersOwn() {
        val notif = connect(1002, 1)
        val vm = NotifViewModel(notif).injected(app)
        vm.observeNotifications()
        val counts = notif.observeNotifCount().test()
        // The signed-in user's topic, keyed by toMD5 of the uid and of the type.
        val topic = "nsp_pt6z/${toMD5("1002")}-${toMD5("1")}"
        // Event 900 carries the user's own uid and auth and must be dropped; event 901 comes from
        // uid 2001, type 2.
        app.publish(topic, """{"id":900,"uid":"${toMD5("1002")}","auth":"${toMD5("1")}"}""")
        app.publish(topic, """{"id":901,"uid":"${toMD5("2001")}","auth":"${toMD5("2")}"}""")
        FeedKit.await { vm.notifListLiveData.value?.data?.any { it.id == 901L } == true }
        // 900 was published before 901, so its absence once 901 is shown means it was filtered
        // out.
        assertTrue(vm.notifListLiveData.value!!.data!!.none { it.id == 900L })

        // A teacher's comment on the user's class post comes live from the server, with the new count.
        FeedKit.feedAPI().addComment(2001, 2, "classfeed", "Newsfeed", "addComment", "Dashboard", 24, 7, "Well done").blockingFirst()
        FeedKit.await { vm.notifListLiveData.value!!.data!!.any { it.message == "commented on your post." && it.name == "Ben Santos" } }
        FeedKit.await { counts.values().isNotEmpty() }
    }

    @Test
    fun notificationContentIsItsClassAndPost() {
        // Not connected: these lookups answer without the MQTT session that the count and page
        // requests need.
        val notif = NotifInteractor(repo, api, FeedKit.signIn(1001, 1))
        assertEquals(301L, notif.getNotificationinClass(2).blockingFirst().data!!.id)
        val content = notif.getNotificationinClassFeed(2).blockingFirst().data!!
        assertEquals(301L, content.class_item!!.id)
        assertEquals(6L, content.feed_item!!.id)
        // A newsfeed post has no class.
        assertEquals(Status.ERROR, notif.getNotificationinClass(1).blockingFirst().status)
    }

    @Test
    fun unansweredRequestsEndWithAnErrorResponseAfterTenSeconds() {
        // Not connected: the requests are never published.
        val notif = NotifInteractor(repo, api, FeedKit.signIn(1001, 1))
        val clock = TestScheduler()
        // The TestScheduler replaces the computation scheduler before the requests subscribe, so
        // their ten-second limit runs on virtual time.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val count = notif.getNotifCount().test()
            val list = notif.getNotifications(1).test()
            clock.advanceTimeBy(9, TimeUnit.SECONDS)
            // Nine seconds is not enough.
            count.assertNoValues()
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            // At ten seconds the count completes with a single error response rather than failing.
            count.assertComplete()
            assertEquals("No answer from the notification service (count).", count.values().single().msg)
            list.assertComplete()
            assertEquals(Status.ERROR, list.values().last().status)
        } finally {
            // Reset in finally so that later tests get real time back.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}
