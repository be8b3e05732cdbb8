/*
 * Sets up the application process: dependency injection, the local Realm database, a Socket.IO
 * chat connection, an MQTT notification connection, Firebase messaging and remote config, fonts,
 * uploads and crash handling, each initialized from onCreate. Incoming socket events and MQTT
 * messages are parsed with Gson into model objects and pushed onto static streams on those models
 * (send methods or Rx subjects), so screens subscribe there instead of touching the connections.
 * The companion object holds process-wide state: a publish subject that relays SocketData, a
 * persisted stack of that data, connection status and FCM topic requests. MQTT has to be connected
 * through connectMqtt before publish does anything, because publish skips silently while
 * disconnected.
 */
package com.oa.v2.school

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oa.v2.school.common.ConnectivityReceiver
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.getUserType
import com.oa.v2.school.common.log
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.Migration
import com.oa.v2.school.data.common.UploadReceiver
import com.oa.v2.school.data.model.ChatItem
import com.oa.v2.school.data.model.ChatMembersModel
import com.oa.v2.school.data.model.DeletedThreadModel
import com.oa.v2.school.data.model.MessageItem
import com.oa.v2.school.data.model.NotifCount
import com.oa.v2.school.data.model.NotifItemModel
import com.oa.v2.school.data.model.TypingUserModel
import com.oa.v2.school.data.model.UIDAuthModel
import com.oa.v2.school.data.model.infoResponse
import com.oa.v2.school.data.model.unseenThreads
import com.oa.v2.school.data.model.userCredsList
import com.oa.v2.school.di.AppComponent
import com.oa.v2.school.di.DaggerAppComponent
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.DownloadReceiver
import com.oa.v2.school.presentation.widget.NavigationItem
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import java.util.Stack
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.okhttp.OkHttpStack
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Application subclass that is also the Dagger Android injector root; the Inject fields are filled
 * only when onCreate calls appComponent.inject, so no code may read them before that point.
 */
@Suppress("PropertyName")
class AppDelegate : MultiDexApplication(), HasAndroidInjector {
    /**
     * Built in the field initializer, during construction and before onCreate, so it exists by the
     * time onCreate injects this instance.
     */
    private val appComponent: AppComponent =  DaggerAppComponent.builder().application(this).build()
    @Inject
    lateinit var allDispatchingAndroidInjector: DispatchingAndroidInjector<Any>
    @Inject
    lateinit var preferences: Preferences
    @Inject
    lateinit var rxSched: RxSched
    @Inject
    lateinit var gson : Gson
    @Inject
    lateinit var parser: JsonParser

    /**
     * Read from preferences on every access, so it always reflects the currently stored user and
     * may be null.
     */
    private val userInfo: User? get() = preferences.readUser()
    private val serverURI = "tcp://mqtt.messaging-host.example:1883"

    /**
     * Created at construction with the process-wide clientId; its callback is attached in
     * initListeners, and it only connects when connectMqtt is called.
     */
    var mqttClient: MqttAndroidClient = MqttAndroidClient(this, serverURI, clientId)

    /**
     * Cleared on every socket disconnect, so it should only hold subscriptions tied to a live
     * socket session; disposable2 holds the FCM topic subscription and is disposed only in
     * onTerminate.
     */
    internal val disposable = CompositeDisposable()
    private val disposable2 = CompositeDisposable()

    /**
     * Carries the same text as NSP with a leading slash; it forms the socket host path, the
     * forbidden-namespace check and the school_id in status messages, so changing one without NSP
     * makes the socket namespace and MQTT topic prefix disagree.
     */
    private val namespace = "/nsp_pt6z"
    private val host by lazy { getString(R.string.node_domain) + namespace }
    /**
     * Passed to the remote config fetch as a cache expiry in seconds: 7200 * 4 = 28800 seconds,
     * i.e. eight hours.
     */
    private val cacheTimeout: Long = 7200 * 4
    /**
     * Keyed registry of activities; adding under an existing key replaces the earlier activity,
     * and entries stay until removeActRef is called with the same key.
     */
    private val actRef = TreeMap<String, Activity>()
    var client: Socket? = null
    /**
     * Lazy because getString needs the application context, which is not ready during field
     * initialization. Reconnection waits 5000 ms at first and at most 10 * 10 * 1000 = 100000 ms
     * (100 s), giving up after 10 attempts; WebSocket is tried before polling.
     */
    private val options: IO.Options by lazy {
        IO.Options().apply {
            path = getString(R.string.node_folder) + "/socket.io"
            transports = arrayOf(WebSocket.NAME, Polling.NAME)
            reconnection = true
            reconnectionAttempts = 10
            reconnectionDelay = 5 * 1000
            reconnectionDelayMax = 10 * 10 * 1000
        }
    }

    /**
     * Stored in a static field, so only one listener is active at a time and each call replaces
     * the previous one.
     */
    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    fun setDownloadListener(listener: DownloadReceiver.DownloadListener) {
        DownloadReceiver.downloadListener = listener
    }

    /**
     * Clears the static listener so the receiver no longer holds a reference to the screen that
     * registered it.
     */
    fun removeDownloadListener() {
        DownloadReceiver.downloadListener = null
    }

    /**
     * Injection must come first because later init steps use preferences, rxSched and gson;
     * initSocket also starts connecting immediately, while MQTT waits for an explicit connectMqtt
     * call.
     */
    override fun onCreate() {
        super.onCreate()
        appComponent.inject(this)
        FirebaseApp.initializeApp(this)
        // Firebase requires persistence to be configured before any other use of the database
        // instance, which is why it sits right after initializeApp.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false)
        initRealm()
        initLogger()
        initSocket()
        initPush()
        initFCM()
        initFirebaseRemote()
        initFonts()
        initUpload()
        initCrashHandler()
    }

    override fun onTerminate() {
        disposable.dispose()
        disposable2.dispose()
        client?.disconnect()
        super.onTerminate()
    }

    private fun initRealm() {
        Realm.init(this)
        val config = RealmConfiguration.Builder()
            .name("stayaway.realm")
            .schemaVersion(43)
            .migration(Migration())
            .build()
        Realm.setDefaultConfiguration(config)
        // Opening an instance here runs the Migration for schema version 43 at startup rather than
        // on the first database access elsewhere.
        Realm.getInstance(config)
    }

    private fun initFonts() {
        // Every inflated view passes through the Calligraphy interceptor, which applies the
        // default font unless a view sets the fontPath attribute.
        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/SF-Pro-Display-Regular.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
            ))
            .build())

        //init emoji library
        EmojiManager.install(GoogleEmojiProvider())
    }

    private fun initLogger() {
        // the adapter is registered but never logs
        Logger.addLogAdapter(object : AndroidLogAdapter(getLogFormatStrategy()) {
            override fun isLoggable(priority: Int, tag: String?): Boolean = false
        })
    }

    private fun initFirebaseRemote() {
        var map = mutableMapOf<String,Any>()
        // The key becomes com_oa_v2_wccqc after replacing dots with underscores; this default
        // applies until fetched values replace it.
        map["com.oa.v2.wccqc".replace(".","_")] = "3.0.9-19"
        FirebaseRemoteConfig.getInstance().setDefaults(map)
        // The fetch result is handled by InitFirebaseRemoteListener; values fetched successfully
        // are not refetched until the eight-hour expiry passes.
        FirebaseRemoteConfig.getInstance().fetch(cacheTimeout).addOnCompleteListener(InitFirebaseRemoteListener)
    }

    private fun initFCM() {
        val fcm = FirebaseMessaging.getInstance()
        fcm.isAutoInitEnabled = true
        val fid = FirebaseInstanceId.getInstance()
        // The token lookup is asynchronous; the result goes to InitFcmTokenListener once the
        // instance id task completes.
        fid.instanceId.addOnCompleteListener(InitFcmTokenListener)
        // fcmTopic is a PublishSubject, so topic requests sent through sendFcmSubsciption before
        // this subscription exists are dropped; each received TopicData is handled by
        // FcmTopicConsumer on the io scheduler.
        fcmTopic.subscribeOn(rxSched.io())
                .subscribe(FcmTopicConsumer)
                .addTo(disposable2)
    }

    private fun initCrashHandler() {
        // Configured with enabled(false), so the library does not replace the default crash
        // behaviour with its error activity.
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .enabled(false)
            .showErrorDetails(false)
            .showRestartButton(false)
            .logErrorOnRestart(false)
            .trackActivities(false)
            .minTimeBetweenCrashesMs(2000)
            .apply()
    }

    private fun initUpload() {
        net.gotev.uploadservice.Logger.setLogLevel(net.gotev.uploadservice.Logger.LogLevel.DEBUG)
        // The upload library uses this namespace for its broadcast actions, so UploadReceiver,
        // registered below, must match it to receive progress events.
        UploadService.NAMESPACE = "com.oa.v2.wccqc"
        UploadService.HTTP_STACK = OkHttpStack(getOkHttpClient())
        UploadReceiver().register(this)

        // Notification channels exist only on API 26 and up; creating a channel that already
        // exists just updates it, so calling this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel("notifdaw", "UploadServiceForOreoAndUp", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Notification for Uploading Files and Images"
            channel.setSound(null, null)
            val manager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Listeners are attached before initConnection so connect events fired by the first connection
     * attempt are not missed.
     */
    private fun initSocket()  {
        client = IO.socket(host, options)
        initListeners()
        initConnection()
    }

    private fun initListeners() {
        client?.on(Socket.EVENT_CONNECTING,ConnectingListener)
        client?.on(Socket.EVENT_CONNECT,ConnectListener(this))
        // Each handler receives the raw event arguments; getData takes only the first one, and
        // state changes go to the status subject read via socketListen.
        client?.on(Socket.EVENT_CONNECT_ERROR) {
            log("EVENT_CONNECT_ERROR . . . ${getData(it)}")
            status.onNext(SocketStatus.CONNECTING_ERROR)
        }
        // Marks the socket disconnected and clears disposable, ending the subscriptions that
        // belonged to the dropped session while keeping the container usable for the next one.
        client?.on(Socket.EVENT_DISCONNECT) {
            log("EVENT_DISCONNECT . . . ${getData(it)}")
            isConnected = false
            status.onNext(SocketStatus.DISCONNECTED)
            disposable.clear()
        }

        client?.on(Socket.EVENT_RECONNECT) {
            log("EVENT_RECONNECT . . . ${getData(it)}")
            status.onNext(SocketStatus.RECONNECTED)
        }

        // Server event names map to parsers; get_thread, append_thread and thread_list_update all
        // deliver a single thread through handleChatItem.
        client?.on("get_thread_info") {
            val response = getData(it)
            handleChatItemList(response)
        }

        client?.on("thread_list_update") {
            val response = getData(it)
            handleChatItem(response)
        }

        client?.on("get_message") {
            val response = getData(it)
            handleMessageItemList(response)
        }

        client?.on("get_thread") {
            handleChatItem(getData(it))
        }

        client?.on("append_thread") {
            log("Append Thread ${getData(it)}")
            handleChatItem(getData(it))
        }

        client?.on("append_message") {
            log("append_message")
            val response = getData(it)
            handleMessageItem(response)
        }

        client?.on("is_typing") {
            val response = getData(it)
            handleChatTypingStatus(response)
        }

        // The flag picks the parse path: remove_member maps the payload directly, while
        // delete_group also extracts the users object into listUsers.
        client?.on("remove_member") {
            log("Remove Member ${getData(it)}")
            handleDeletedThread(getData(it),false)
        }

        client?.on("delete_group") {
            log("Delete Thread ${getData(it)}")
            handleDeletedThread(getData(it),true)
        }

        // With automatic reconnect enabled, connectComplete runs after every successful connect or
        // reconnect, so subscriptions and the online status are redone each time.
        mqttClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                log("MQTT_EVENT_CONNECT_SUCCESS . . . $reconnect")
                val userData = preferences.readUser()!!
                subscribeMqtt(userData)
                // no online status is published for these namespaces
                val forbiddenArray = arrayOf("/ch","/dev","/dev01","/nsp_ne6i","/nsp_cc2p")
                var isForbidden = false
                for (fb in forbiddenArray) {
                    if (fb == namespace) {
                        isForbidden = true
                        break
                    }
                }
                // With namespace set to /nsp_pt6z, which is not in the list, status 1 (online) is
                // published on every connect.
                if (!isForbidden) {
                    setUserStatus(userData,1)
                }
            }

            override fun connectionLost(cause: Throwable?) {
                log("MQTT_EVENT_CONNECT_ERROR . . . $cause")
            }
            // Messages are routed by an optional topic field in the JSON payload, independent of
            // the MQTT topic they arrived on.
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                val parser = JsonParser()
                val json = parser.parse(message.toString()).asJsonObject
                // A missing topic field, or one that cannot be read as a string, throws inside the
                // try and becomes null, which routes the message as a single realtime
                // notification.
                val topic = try {  json["topic"].asString }
                    catch (e:Exception) {null}
                // Topic values other than the three listed are ignored.
                when (topic)  {
                    "getnotifications" -> {
                        log("Message $message")
                        // A reply carries the page and the unread count: each goes to its own
                        // stream, whichever request it answers.
                        handleNotifCounter(message)
                        handleNotifItemList(message)
                    }
                    "update_count" -> {
                        log("Update Count $message")
                        handleNotifCounter(message)
                    }
                    null -> {
                        log("Realtime message $message")
                        handleNotifItem(message)
                    }
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                log("delivery complete")
            }
        })
    }

    /**
     * Does nothing while already connected. The last-will message is a status-0 payload that the
     * broker publishes on user_status with QoS 1, retained, if this client drops without a clean
     * disconnect, so other clients see the user go offline.
     */
    fun connectMqtt(user: User) {
        if (!mqttClient.isConnected) {
            val options = MqttConnectOptions()
            options.isAutomaticReconnect = true
            options.mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            // In seconds: the client pings every 30 s when idle, and the broker treats it as gone
            // after missing keep-alives, which triggers the will.
            options.keepAliveInterval = 30
            val userStatusMessage = userStatusMessage(user,0).toString()
            try {
                val message = MqttMessage()
                message.payload = userStatusMessage.toByteArray()
                options.setWill("user_status", message.payload, 1, true)
            }
            catch (e: MqttException) {
                e.printStackTrace()
            }
            mqttClient.connect(options)
        }
    }

    /**
     * Only connects when the socket is not already connected, so repeated calls do not start a
     * second connection attempt.
     */
    fun initConnection() {
        client?.let {
            if (!it.connected()) {
                it.connect()
            }
        }
    }

    /**
     * Socket.IO passes event arguments as an array; only the first is used, and an event with no
     * arguments yields null.
     */
    internal fun getData(data: Array<out Any>) :Any? {
        return data.firstOrNull()
    }

    /**
     * Expects an object with a thread object and an unseen_threads array; if mapping either fails,
     * nothing is sent.
     */
    private fun handleChatItem(data: Any?) {
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        var chatItem: ChatItem? = null
        try {
            log(json)
            chatItem = gson.fromJson(this.parser.parse(json.get("thread").toString()),ChatItem::class.java).apply {
                unseenThreads = gson.fromJson(json["unseen_threads"].asJsonArray.toString(),Models.HandleChatItemUnseenThreadsType().type)
            }
        } catch (e:Exception) {
            //no logs
        }

        chatItem?.let { ChatItem.send(it) }
    }

    /**
     * Expects details and members keys; the members list is attached to the ChatItem built from
     * details before it is sent.
     */
    internal fun handleChatItemInfo(data: Any?) {
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        var chatItem: ChatItem? = null
        try {
            chatItem = gson.fromJson(this.parser.parse(json.get("details").toString()),ChatItem::class.java).apply {
                listMembers = gson.fromJson(this@AppDelegate.parser.parse(json.get("members").toString()),Models.HandleChatItemMembersType().type)
            }
        } catch (e:Exception) {
            //no logs
        }

        chatItem?.let { ChatItem.send(it) }
    }

    /**
     * Expects the payload to be a JSON array of threads; a failed mapping sends nothing.
     */
    internal fun handleChatItemList(data: Any?) {
        val parser = JsonParser()
        var chatItemList: List<ChatItem>? = null
        try {
            chatItemList = gson.fromJson(parser.parse(data.toString()),Models.ChatItemListType().type)
        } catch (e:Exception) {
            //no logs
        }

        chatItemList?.let { ChatItem.send(it) }
    }

    /**
     * The whole payload maps to one TypingUserModel; a payload that does not map is dropped.
     */
    private fun handleChatTypingStatus(data: Any?) {
        val parser = JsonParser()
        var typingUserModel: TypingUserModel? = null
        try {
            typingUserModel = gson.fromJson(parser.parse(data.toString()),TypingUserModel::class.java)
        } catch (e:Exception) {
            //no logs
        }

        typingUserModel?.let { TypingUserModel.send(it) }
    }

    /**
     * Only the members array of the payload is used; a missing members key makes the mapping fail
     * and nothing is sent.
     */
    internal fun handleChatMembersItem(data: Any?) {
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        var members: List<ChatMembersModel>? = null
        try {
            members = gson.fromJson(parser.parse(json.get("members").toString()),Models.ChatMembersItemType().type)
        } catch (e:Exception) {
            //no logs
        }

        members?.let { ChatMembersModel.send(it) }
    }
    /**
     * The thread id lives on the outer object, not inside message, so it is copied onto the item
     * before sending.
     */
    private fun handleMessageItem(data: Any?) {
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        var message: MessageItem? = null
        try {
            message = gson.fromJson(json.getAsJsonObject("message"), MessageItem::class.java).apply {
                thread_id = json["thread_id"].asString
            }
        } catch (e:Exception) {
            //no logs
        }

        message?.let { MessageItem.send(it) }
    }

    /**
     * Expects a top-level array of messages; on failure nothing is sent.
     */
    private fun handleMessageItemList(data: Any?) {
        val parser = JsonParser()
        var messageList: List<MessageItem>? = null
        try {
            messageList = gson.fromJson(parser.parse(data.toString()), Models.MessageItemListType().type)
        } catch (e:Exception) {
            //no logs
        }

        messageList?.let { MessageItem.send(it) }
    }

    /**
     * Every MQTT message without a topic field arrives here as a single notification.
     */
    private fun handleNotifItem(data: Any?) {
        val parser = JsonParser()
        var notifModel: NotifItemModel? = null
        try {
            notifModel = gson.fromJson(parser.parse(data.toString()), NotifItemModel::class.java)
        } catch (e:Exception) {
           //no logs
        }
        if (notifModel != null) {
            // skip notifications sent by the current user
            val uid = "${notifModel.uid}-${notifModel.auth}"
            // Built the same way userStatusMessage builds uid and auth, hashing the uid and the
            // user type with toMD5, so a notification whose uid and auth pair equals the current
            // user's is dropped.
            val me = "${toMD5(userInfo?.uid.toString())}-${toMD5(userInfo?.userType.toString())}"
            if (uid != me) NotifItemModel.send(notifModel)
        }
    }

    /**
     * Expects a top-level JSON array; anything else fails asJsonArray, and no value reaches
     * unseenThreads.
     */
    internal fun handleChatCount(data: Any?) {
        val parser = JsonParser()
        var unseenModelList: List<*>? = null
            try  {
                val json = parser.parse(data.toString())
                unseenModelList = gson.fromJson(json.asJsonArray.toString(),Models.ChatCountThreadsType().type)
            }
            catch (e: Exception) {
                //no logs
            }

        unseenModelList?.let { unseenThreads.onNext(it) }
    }

    /**
     * Expects an object with a notif array; a getnotifications reply without it only updates the
     * counter.
     */
    private fun handleNotifItemList(data: Any?) {
        val parser = JsonParser()
        var notifModel: List<NotifItemModel>? = null
        try {
            val json = parser.parse(data.toString())
            notifModel = gson.fromJson(json.asJsonObject.getAsJsonArray("notif").toString(),Models.NotifItemListType().type)
        } catch (e:Exception) {
            //no logs
        }

        notifModel?.let { NotifItemModel.send(it) }
    }



    /**
     * For a payload such as {"count": 3}, NotifCount.send receives 3; a missing or non-numeric
     * count leaves count null and sends nothing.
     */
    private fun handleNotifCounter(data: Any?) {
        val parser = JsonParser()
        var count: Int? = null
        try {
            val json = parser.parse(data.toString())
            count = json.asJsonObject["count"].asInt
        } catch (e:Exception) {
            //no logs
        }

        count?.let { NotifCount.send(it) }
    }

    /**
     * Expects a top-level array; the mapped list goes to the userCredsList subject, and nothing is
     * emitted on failure.
     */
    internal fun handleUserCredsList(data: Any?) {
        val parser = JsonParser()
        var userCredList: List<*>? = null
            try  {
                val json = parser.parse(data.toString())
                userCredList = gson.fromJson(json.asJsonArray.toString(),Models.UserCredListType().type)
            }
            catch (e: Exception) {
                //no logs
            }

        userCredList?.let { userCredsList.onNext(it) }
    }
    /**
     * The payload's text must parse as an integer: "42" emits 42, while null (text "null") or
     * non-numeric text is caught and nothing is emitted.
     */
    internal fun handleResponse(data: Any?) {
        var response: Int? = null
        try  {
            response = data.toString().toInt()
        }
        catch (e: Exception) {
            //no logs
        }

        response?.let { infoResponse.onNext(it) }
    }

    /**
     * On delete_group the users field is removed before Gson maps the rest, then read separately
     * from the original payload and stored in listUsers.
     */
    private fun handleDeletedThread(data: Any?,isDelete: Boolean) {
        val parser = JsonParser()
        var deletedThreadModel: DeletedThreadModel? = null
        try {
            val json = parser.parse(data.toString()).asJsonObject
            val uidAuthRealmList = RealmList<UIDAuthModel>()
            if (isDelete)
                json.remove("users")
            deletedThreadModel = gson.fromJson(parser.parse(json.toString()), DeletedThreadModel::class.java).apply {
                if (isDelete) {
                    // The users object is keyed by index strings: {"0":{...},"1":{...}} gives two
                    // UIDAuthModel entries. If a key in 0 until size is missing, the lookup fails,
                    // the exception is caught and no model is sent.
                    val users = parser.parse(data.toString()).asJsonObject.get("users").asJsonObject
                    for (i in 0 until users.size()) {
                        val user = users[i.toString()].asJsonObject
                        val uid = user["uid"].asString
                        val auth = user["auth"].asString
                        uidAuthRealmList.add(UIDAuthModel(uid,auth))
                    }
                    listUsers = uidAuthRealmList
                }
            }
        } catch (e:Exception) {
            //no logs
        }

        deletedThreadModel?.let { DeletedThreadModel.send(it) }
    }

    private fun initPush() {
    }

    private fun getLogFormatStrategy(): PrettyFormatStrategy {
        return PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .tag("wowpaski")
            .build()
    }

    /**
     * User types 1 and 5 get a fourth SIS entry with id 4; every other type gets only ids 1 to 3.
     */
    fun getNavList(): MutableList<NavigationItem> =
            if (preferences.userType == 1 || preferences.userType == 5) {
                        mutableListOf( NavigationItem(1, drawable(R.drawable.side_nav_resetpass), "Change Password"),
                                NavigationItem(2, drawable(R.drawable.side_nav_calendar), "Calendar"),
                                NavigationItem(3, drawable(R.drawable.open_folder_24), "Documents"),
                                NavigationItem(4, drawable(R.drawable.ic_orangeapps_1), "SIS")
                        )
            }  else {

                mutableListOf(NavigationItem(1, drawable(R.drawable.side_nav_resetpass), "Change Password"),
                                NavigationItem(2, drawable(R.drawable.side_nav_calendar), "Calendar"),
                                NavigationItem(3, drawable(R.drawable.open_folder_24), "Documents")
                        )
            }

    private fun drawable(res:Int)= ContextCompat.getDrawable(this ,res)
    private fun getOkHttpClient(): OkHttpClient {
        var httpClient = OkHttpClient.Builder()
        // A pool of zero idle connections with a one-nanosecond keep-alive means connections are
        // not kept for reuse once idle.
        httpClient.followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))

        // add logging as last interceptor
        var interceptor = HttpLoggingInterceptor(OkHttpLogger())
        // HEADERS logs request and response lines plus headers but not bodies, through
        // OkHttpLogger.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        httpClient.addInterceptor(interceptor)
                        .cache(null)

        return httpClient.build()
    }


    /**
     * Dagger Android asks the application for this injector when activities and fragments inject
     * themselves, so it is only usable after onCreate has injected this class.
     */
    override fun androidInjector(): AndroidInjector<Any> = allDispatchingAndroidInjector

    /**
     * Three QoS 1 subscriptions: a school-wide topic for the user's type group, a per-user topic
     * built from the hashed uid and type, and the client's own id. unSubscribeMqtt must build the
     * same strings to undo them.
     */
    fun subscribeMqtt(user: User) {
        log("subscribe....")
        mqttClient.subscribe("$schoolName${user.userType.getUserType()}",1)
        mqttClient.subscribe("$schoolName${user.uid?.let { toMD5(it.toString()) }}-${toMD5(user.userType.toString())}",1)
        mqttClient.subscribe(clientId,1)
    }

    /**
     * Topic strings mirror subscribeMqtt exactly; a difference would leave the original
     * subscription active.
     */
    @Throws(MqttException::class)
    fun unSubscribeMqtt(user: User) {
        mqttClient.unsubscribe("$schoolName${user.userType.getUserType()}")
        mqttClient.unsubscribe("$schoolName${user.uid?.let { toMD5(it.toString()) }}-${toMD5(user.userType.toString())}")
        mqttClient.unsubscribe(clientId)
    }

    /**
     * The offline status is published before disconnecting because publish skips when the client
     * is not connected; a clean disconnect does not trigger the will, so this message is the only
     * offline notice.
     */
    fun disconnectMqtt(user: User) {
        setUserStatus(user,0)
        unSubscribeMqtt(user)
        mqttClient.disconnect()
    }

    /**
     * Shared by setUserStatus and the last-will in connectMqtt; school_id is namespace without its
     * slash, and uid and auth are hashed with toMD5, matching the per-user topic and the check in
     * handleNotifItem.
     */
    private fun userStatusMessage(userData: User, status: Int): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("school_id", namespace.replace("/", ""))
        // The pattern has no zero padding, so a time of 9:05:07 renders as 9:5:7; the time zone is
        // fixed, not the device's.
        jsonObject.addProperty("date", DateTime.now(DateTimeZone.forID("Asia/Manila")).toString("Y-M-d H:m:s"))
        jsonObject.addProperty("uid", userData.uid?.let { toMD5(it.toString()) })
        jsonObject.addProperty("auth", toMD5(userData.userType.toString()))
        jsonObject.addProperty("name", "${userData.firstName} ${userData.lastName}")
        jsonObject.addProperty("status", status)
        return jsonObject
    }

    fun setUserStatus(user: User,status: Int) {
        val message = userStatusMessage(user,status).toString()
        publish("user_status",message)
    }

    /**
     * Silently drops the message while disconnected; publish errors are printed and not rethrown,
     * so callers get no failure signal.
     */
    fun publish(topic: String?,message: String) {
        if (mqttClient.isConnected) {
            try {
                val mqttMessage = MqttMessage()
                mqttMessage.payload = message.toByteArray()
                mqttClient.publish(topic, mqttMessage)
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
    }

    fun addActRef(key: String, activity: Activity) {
        actRef[key] = activity
    }

    fun removeActRef(key: String) {
        actRef.remove(key)
    }

    fun getActRef(key: String): Activity? = actRef[key]

    /**
     * Data class equality compares all five fields, which is how send avoids pushing a duplicate
     * onto stackData.
     */
    data class SocketData(
            var topic: String?,
            var data: Any?,
            var shouldPersist: Boolean = false,
            var sendAlways: Boolean = false,
            var fragUsers: Int = 0) {
        override fun toString(): String =
                "SocketData(topic=$topic, data=$data, shouldPersist=$shouldPersist, sendAlways=$sendAlways,fragUsers=$fragUsers)"
    }

    /**
     * Sent through sendFcmSubsciption; the unsubcribe flag tells FcmTopicConsumer whether to leave
     * or join the topic.
     */
    data class TopicData(
            var topic: String?,
            var unsubcribe: Boolean = false)

/**
 * Only ACK carries a topic; the other states are singleton objects whose topic stays null.
 */
sealed class SocketStatus(var topic: String? = null) {
    object CONNECTED : SocketStatus()
    object CONNECTING : SocketStatus()
    object CONNECTING_ERROR : SocketStatus()
    object RECONNECTED : SocketStatus()
    object DISCONNECTED : SocketStatus()
    class ACK(topic: String?) : SocketStatus(topic)
}

    companion object {
        /**
         * Set to false on socket disconnect; isSocketConnected returns it.
         */
        internal var isConnected = false
        /**
         * Generated once per process with a random suffix, so the MQTT client id and the clientId
         * topic change on each app start.
         */
        val clientId = "OAAndroid${MqttClient.generateClientId()}"
        /** OA V2 School ID **/
        const val NSP = "nsp_pt6z"

        /**
         * Prefix for MQTT topic names, e.g. nsp_pt6z/ followed by the user-specific part in
         * subscribeMqtt.
         */
        const val schoolName = "$NSP/"
        const val SCHOOL_ID = 24
        /**
         * Holds only SocketData sent with shouldPersist; entries stay until removeSendAlways or
         * clearSocketData removes them.
         */
        internal val stackData = Stack<SocketData>()
        /**
         * A PublishSubject does not replay, so subscribers only see SocketData sent after they
         * subscribe.
         */
        internal val bridge: PublishSubject<SocketData> = PublishSubject.create()
        internal val status: PublishSubject<SocketStatus> = PublishSubject.create()
        private val fcmTopic: PublishSubject<TopicData> = PublishSubject.create()
        /**
         * Removes every stacked entry matched by RemoveSendAlwaysFilter for the given topic and
         * data.
         */
        fun removeSendAlways(topic: String?, data: Any?) {
            stackData.removeAll(RemoveSendAlwaysFilter(topic = topic,data = data))
        }
        fun sendFcmSubsciption(topic: TopicData) { fcmTopic.onNext(topic) }
        fun clearSocketData() { stackData.clear() }
        fun isSocketConnected(): Boolean = isConnected

        /**
         * @ShouldPersist param :
         *      when data should persist and not overwritten. must use
         *      SocketData.topic in removeSendAlways(topic) to remove persisted topic or data
         *      (user uid / group id  / activity code)
         *
         * @SendAlways param :
         *      when data should not be filtered either by replacement (Thread List Update)
         *      or by hashCode, even when its already shown.
         * (message -> message | PM -> LU).
         */
        fun send(socketData: SocketData) {
            // A persisted entry is pushed only if no equal SocketData is already stacked, so
            // sending the same values twice stores one copy.
            if (socketData.shouldPersist) {
                if (!stackData.contains(socketData)) {
                    stackData.push(socketData)
                }
            }
            // Emitted on every call, persisted or not.
            bridge.onNext(socketData)
        }
        fun socketListen(): Observable<SocketStatus> { return status }


    }

}
