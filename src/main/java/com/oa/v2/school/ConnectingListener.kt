/*
 * On each connecting event, logs it and publishes CONNECTING on AppDelegate's socket status
 * stream.
 */
package com.oa.v2.school

import com.oa.v2.school.common.log
import io.socket.emitter.Emitter

object ConnectingListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        log("EVENT_CONNECTING")
        AppDelegate.status.onNext(AppDelegate.SocketStatus.CONNECTING)
    }
}
