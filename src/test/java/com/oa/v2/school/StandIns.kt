package com.oa.v2.school

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.gson.JsonParser
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.FakeLoginAPI
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserIDDao
import com.oa.v2.school.data.model.UserModelMapper
import com.oa.v2.school.data.repo.login.LoginRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.domain.login.LoginInteractor
import com.oa.v2.school.presentation.common.BaseViewModel
import com.oa.v2.school.presentation.main.feed.FeedKit
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration
import java.time.Instant

/**
 * Runs the main looper (where the requests' results land, its clock moving with the time waited)
 * until the condition holds, for up to ten seconds.
 */
fun waitFor(condition: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/**
 * Android binds MqttService when MqttAndroidClient connects; Robolectric hands over the binder
 * given here.
 */
fun bindMqttService(app: Application) {
    val service = Robolectric.setupService(MqttService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java),
            service.onBind(Intent(app, MqttService::class.java)))
}

/**
 * A screen test's start: nobody signed in, MqttService bound, the cache empty and, as the
 * manifest's InitializationProvider does on a device, the process lifecycle that the
 * repositories' live streams follow started (Robolectric creates no provider).
 */
fun startScreens(app: Application) {
    FakeLoginAPI.signedOut(app)
    bindMqttService(app)
    FeedKit.clearCache()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.oa.v2.school.androidx-startup")
}

/**
 * Every test's MqttAndroidClient has the same handle: its disconnect (this one or the app's
 * sign-out) must reach it, which clears its handle, not the next test's client, which it would
 * mark disconnected; then its broadcast receiver goes.
 */
fun releaseMqtt(app: AppDelegate) {
    val client = app.mqttClient
    // after the app's own disconnect the service drops the connection before the client clears its handle
    try { if (client.isConnected) client.disconnect() } catch (gone: IllegalArgumentException) { }
    val handle = MqttAndroidClient::class.java.getDeclaredField("clientHandle").apply { isAccessible = true }
    // a connect the service reported before the disconnect reaches the app after it (its subscribe throws): the wait goes on
    for (attempt in 1..3) try { if (waitFor { handle.get(client) == null }) break } catch (late: IllegalArgumentException) { }
    client.unregisterResources()
}

/**
 * The presence (1 online, 0 offline) the stand-in server saw on MQTT for the user since the
 * given time, or null.
 */
fun presenceOf(uid: Long, userType: Int, since: Instant): Int? {
    val presence = JsonParser().parse(URL("http://127.0.0.1:8780/debug/presence").readText()).asJsonObject
    return presence["${toMD5(uid.toString())}-${toMD5(userType.toString())}"]?.asJsonObject
            ?.takeIf { !Instant.parse(it["receivedAt"].asString).isBefore(since) }?.get("status")?.asInt
}

/**
 * Logs a seeded user in through the app's own chain against the stand-in server, leaving it
 * stored as the login screen does.
 */
fun logIn(app: Application, username: String, password: String): User {
    val module = AppModule()
    val api = module.loginAPI(module.retrofit(app, module.gson()))
    val userDao = UserDao()
    return LoginInteractor(LoginRepoImpl(userDao, UserIDDao(), api, UserModelMapper(), module.database()), api, userDao, Preferences(app))
            .authenticate(username, password).blockingFirst().data!!
}

/**
 * What Dagger injects into every view model.
 */
fun <VM : BaseViewModel> VM.injected(app: Application) = apply {
    preferences = Preferences(app)
    rxSched = RxSched()
}
