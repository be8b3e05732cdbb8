package com.oa.v2.school

import com.oa.v2.school.common.log
import com.oa.v2.school.data.model.UserKeyModel
import io.socket.client.Ack
import io.socket.emitter.Emitter
import io.reactivex.rxkotlin.addTo

/**
 * On every connect, marks the socket connected and hands each SocketData sent through
 * AppDelegate.send to the server, reporting the server's acknowledgement on the status stream; what
 * was sent to persist is sent again. The replies that only answer the app's own requests are
 * registered once, here.
 */
class ConnectListener(private val app: AppDelegate) : Emitter.Listener {

    init {
        app.client?.on("get_thread_details") { app.handleChatItemInfo(app.getData(it)) }
        app.client?.on("get_members") { app.handleChatMembersItem(app.getData(it)) }
        app.client?.on("unseen_threads") { app.handleChatCount(app.getData(it)) }
        app.client?.on("user_creds") { app.handleUserCredsList(app.getData(it)) }
        app.client?.on("response") { app.handleResponse(app.getData(it)) }
        app.client?.on("user_key") { UserKeyModel.send(app.gson.fromJson(app.getData(it).toString(), UserKeyModel::class.java)) }
    }

    override fun call(vararg args: Any?) {
        log("EVENT_CONNECT")
        AppDelegate.isConnected = true
        AppDelegate.status.onNext(AppDelegate.SocketStatus.CONNECTED)
        AppDelegate.bridge.subscribe { emit(it) }.addTo(app.disposable)
        AppDelegate.stackData.toList().forEach { emit(it) }
    }

    private fun emit(socketData: AppDelegate.SocketData) {
        app.client?.emit(socketData.topic, arrayOf(socketData.data),
                Ack { AppDelegate.status.onNext(AppDelegate.SocketStatus.ACK(socketData.topic)) })
    }
}
