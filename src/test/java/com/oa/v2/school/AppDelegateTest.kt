/*
 * Checks the application Robolectric starts: its start-up wiring (preferences, injector, client,
 * Realm file name and a Remote Config default), the FCM topic queue, the chat socket and how
 * RemoveSendAlwaysFilter matches. All tests share one application instance. The FCM and socket
 * tests poll, because that work is started during start-up off the test thread.
 */
package com.oa.v2.school

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDelegateTest {

    /**
     * The cast holds only while AppDelegate is the application class Robolectric builds from the
     * manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as AppDelegate

    @Test
    fun startsThroughInjectionStoreAndRemoteConfigDefaults() {
        assertNotNull(app.preferences)
        assertNotNull(app.androidInjector())
        assertNotNull(app.client)
        assertEquals("stayaway.realm", Realm.getDefaultInstance().configuration.realmFileName)
        assertEquals("3.0.9-19", FirebaseRemoteConfig.getInstance().getString("com_oa_v2_wccqc"))
    }

    @Test
    fun fcmTopicQueueSubscribesAndUnsubscribes() {
        val topics = FirebaseMessaging.getInstance().topics
        // The queue is subscribed to on the io thread during start-up.
        for (i in 0 until 100) {
            AppDelegate.sendFcmSubsciption(AppDelegate.TopicData("nsp_pt6z-student"))
            if (topics.contains("nsp_pt6z-student")) break
            Thread.sleep(20)
        }
        assertTrue(topics.contains("nsp_pt6z-student"))

        // The second argument asks for the unsubscribe, and the assert follows with no wait, so
        // the removal has to be done when the call returns.
        AppDelegate.sendFcmSubsciption(AppDelegate.TopicData("nsp_pt6z-student", true))
        assertFalse(topics.contains("nsp_pt6z-student"))
    }

    @Test
    fun socketConnectsToTheChatServer() {
        // Waits up to 200 × 50 ms, ten seconds, for the connection before asserting.
        for (i in 0 until 200) {
            if (AppDelegate.isSocketConnected()) break
            Thread.sleep(50)
        }
        assertTrue(AppDelegate.isSocketConnected())
    }

    @Test
    fun removeSendAlwaysMatchesTopicAndData() {
        // With data "t1" the filter matches only that topic with that data; with null data it
        // matches the topic whatever the data.
        val filter = RemoveSendAlwaysFilter("get_message", "t1")
        assertTrue(filter(AppDelegate.SocketData("get_message", "t1")))
        assertFalse(filter(AppDelegate.SocketData("get_message", "t2")))
        assertTrue(RemoveSendAlwaysFilter("get_message", null)(AppDelegate.SocketData("get_message", "t2")))
    }
}
