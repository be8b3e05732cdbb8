// Stand-in for the notification channel setting of upload service 3.4 (3.3 is the version served):
// 3.3 builds its notifications without a channel, so the id is only kept.
package net.gotev.uploadservice

import java.util.WeakHashMap

private val channels = WeakHashMap<UploadNotificationConfig, String>()

fun UploadNotificationConfig.setNotificationChannelId(channelId: String): UploadNotificationConfig = apply { channels[this] = channelId }

var UploadNotificationConfig.notificationChannelId: String?
    get() = channels[this]
    @JvmName("putNotificationChannelId") set(value) { channels[this] = value }
