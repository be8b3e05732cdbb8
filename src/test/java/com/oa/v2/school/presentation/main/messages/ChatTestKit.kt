/*
 * Assembles the messaging repositories as MessagesModule does, for a signed-in type-1 user with
 * uid 1001, and gives tests helpers to pump the main looper and to act as other users. init clears
 * socket data, saves the user to Preferences and Realm, starts the lifecycle owner, and waits
 * until the app's socket has connected. A kit must therefore be built before any view model uses
 * these repositories. OtherUser opens its own socket.io connection to the same namespace, sends
 * events with its hashed uid and auth, and queues what it receives so tests can wait for one
 * event.
 */
package com.oa.v2.school.presentation.main.messages

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.RxSched
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.api.MessagingAPIImpl
import com.oa.v2.school.data.model.ChatItemModelDao
import com.oa.v2.school.data.model.ChatItemModelMapper
import com.oa.v2.school.data.model.ChatMembersModelDao
import com.oa.v2.school.data.model.ChatMembersModelMapper
import com.oa.v2.school.data.model.ChatUserModelMapper
import com.oa.v2.school.data.model.ChatUserStatusMapper
import com.oa.v2.school.data.model.DeletedThreadModelMapper
import com.oa.v2.school.data.model.ListUsersModelMapper
import com.oa.v2.school.data.model.MessageItemModelMapper
import com.oa.v2.school.data.model.TypingUserModelMapper
import com.oa.v2.school.data.model.UserDao
import com.oa.v2.school.data.model.UserModel
import com.oa.v2.school.data.repo.messages.AddingMembersImpl
import com.oa.v2.school.data.repo.messages.ChatGroupDetailsRepoImpl
import com.oa.v2.school.data.repo.messages.ChatListRepoImpl
import com.oa.v2.school.data.repo.messages.ChatMessagesRepoImpl
import com.oa.v2.school.data.repo.messages.ChatUserListRepoImpl
import com.oa.v2.school.di.AppModule
import com.oa.v2.school.di.MessagesModule
import com.oa.v2.school.domain.common.Preferences
import com.oa.v2.school.domain.entity.User
import com.oa.v2.school.presentation.common.BaseViewModel
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The messaging classes joined as MessagesModule joins them, for the signed-in user Ana (1001, a
 * student), against the stand-in server; others take part through plain socket.io clients.
 */
class ChatTestKit {
    /**
     * Cast so init can read app.disposable.
     */
    val app = RuntimeEnvironment.getApplication() as AppDelegate
    val preferences = Preferences(app)
    val api = MessagingAPIImpl(preferences)
    private val chatListAPI = MessagesModule.chatListAPI(AppModule().retrofit(app, Gson()))
    /**
     * One mapper instance is shared by listRepo and messagesRepo.
     */
    private val chatItemMapper = ChatItemModelMapper(ChatMembersModelMapper())
    val owner = Owner()

    val listRepo = ChatListRepoImpl(api, ChatItemModelDao(), chatItemMapper, preferences)
    // Its streams are subscribed to once the owner has started.
    val messagesRepo by lazy {
        subscribedAtOnce {
            ChatMessagesRepoImpl(app, api, UserDao(), ChatItemModelDao(), MessageItemModelMapper(), ChatUserModelMapper(),
                    ChatUserStatusMapper(), TypingUserModelMapper(), DeletedThreadModelMapper(), chatItemMapper, RxSched(), Gson(), JsonParser(), owner)
        }
    }
    val groupRepo = ChatGroupDetailsRepoImpl(api, app, ChatMembersModelDao(), ChatItemModelDao(), ChatMembersModelMapper(), ChatUserModelMapper())
    val userListRepo = ChatUserListRepoImpl(chatListAPI, api, ListUsersModelMapper(), ChatUserModelMapper())
    val addingRepo = AddingMembersImpl(chatListAPI, api, ChatUserModelMapper(), ChatMembersModelMapper(), ListUsersModelMapper())

    init {
        AppDelegate.clearSocketData()
        preferences.saveUser(User().apply { uid = 1001; userType = 1; firstName = "Ana"; lastName = "Reyes" })
        // The user is stored in Realm through UserDao as well as in Preferences.
        UserDao().save(UserModel().apply { uid = 1001; userType = 1 })
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The socket hands on what the app sends once ConnectListener has run.
        waitFor("the app's socket") { app.disposable.size() > 0 }
    }

    /**
     * Hands a view model this kit's Preferences and a new RxSched instead of injection, and
     * returns the same view model.
     */
    fun <VM : BaseViewModel> vm(vm: VM) = vm.apply {
        preferences = this@ChatTestKit.preferences
        rxSched = RxSched()
    }

    /** Runs start with its io subscriptions made at once, on this thread, so nothing sent after it is missed. */
    fun <T> subscribedAtOnce(start: () -> T): T {
        // Trampoline runs io work on the calling thread; the finally block restores the normal io
        // scheduler even when start throws.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            return start()
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    companion object {
        /**
         * Compared with a view model's creds and split on the hyphen into uid and auth.
         */
        const val ANA = "b8c37e33defde51cf91e1e03e51657da-c4ca4238a0b923820dcc509a6f75849b"

        /**
         * uid and type are hashed separately and joined with a hyphen; OtherUser.emit splits this
         * back into uid and auth.
         */
        fun creds(uid: Long, type: Int) = "${toMD5(uid.toString())}-${toMD5(type.toString())}"

        /** Runs the main thread's queue until the condition holds (10 s at most). */
        fun waitFor(what: String, condition: () -> Boolean) {
            // The condition is checked before any idling, so one already true returns at once; a
            // timeout fails through check, naming what was awaited.
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}

/**
 * The screen a ChatMessagesRepoImpl serves, moved through its lifecycle by hand.
 */
class Owner : LifecycleOwner {
    /**
     * Stays INITIALIZED until the kit's init sends ON_START.
     */
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}

/**
 * Another user of the chat, on a socket of its own.
 */
class OtherUser(val uid: Long, val type: Int) : AutoCloseable {
    val creds = ChatTestKit.creds(uid, type)
    /**
     * Each listened-for event lands here with its first argument, in arrival order, until await
     * takes it.
     */
    private val received = LinkedBlockingQueue<Pair<String, Any?>>()
    private val socket: Socket = IO.socket("http://127.0.0.1:8780/nsp_pt6z", IO.Options().apply {
        // forceNew gives each OtherUser its own connection rather than a shared manager; only the
        // WebSocket transport is used.
        forceNew = true
        path = "/socket.io"
        transports = arrayOf(WebSocket.NAME)
    })

    init {
        listOf("append_message", "append_thread", "thread_list_update", "is_typing", "remove_member", "delete_group",
                "unseen_threads", "response").forEach { event -> socket.on(event) { received.add(event to it.firstOrNull()) } }
        socket.connect()
        // Blocks until the server answers, so the connection is live before the constructor
        // returns.
        emit("unseen_threads")
        await("unseen_threads")
    }

    fun emit(event: String, vararg fields: Pair<String, Any?>) {
        val (uid, auth) = creds.split("-")
        // uid and auth go in first and the extra fields after, so a field with the same key
        // replaces them.
        socket.emit(event, JSONObject().put("uid", uid).put("auth", auth).apply { fields.forEach { put(it.first, it.second) } })
    }

    /** The next event of that name that passes the test, skipping the others. */
    fun await(event: String, test: (JSONObject) -> Boolean = { true }): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // poll waits up to 20 ms; on nothing, continue loops back to idle the main looper
            // again.
            val (name, data) = received.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // Events of other names, or failing the test, are dropped from the queue for good;
            // payloads that are not JSONObject pass without the test.
            if (name == event && (data !is JSONObject || test(data))) return data
        }
        throw AssertionError("$uid got no $event")
    }

    override fun close() {
        socket.disconnect()
    }
}
