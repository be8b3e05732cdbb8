package com.oa.v2.school.data.repo.messages

import net.gotev.uploadservice.UploadNotificationConfig

/**
 * The notification channel of the chat uploads ("notifdaw", which AppDelegate creates). The upload
 * service served here (3.3) has no channels: its notifications are built without one and it takes
 * none, so there is nothing to hand the channel to until a version with setNotificationChannelId
 * (3.4 and later) is served.
 */
fun UploadNotificationConfig.setNotificationChannelId(channelId: String) = this
