package com.oa.v2.school

/**
 * Matches the persisted socket data of a topic; when data is given, only the entry carrying it.
 */
class RemoveSendAlwaysFilter(private val topic: String?, private val data: Any?) : (AppDelegate.SocketData) -> Boolean {
    override fun invoke(socketData: AppDelegate.SocketData): Boolean =
            socketData.topic == topic && (data == null || socketData.data == data)
}
