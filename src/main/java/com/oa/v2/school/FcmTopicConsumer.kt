/*
 * Subscribes the device to a TopicData's FCM topic, or unsubscribes it when unsubcribe is set;
 * data without a topic is ignored.
 */
package com.oa.v2.school

import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.functions.Consumer

object FcmTopicConsumer : Consumer<AppDelegate.TopicData> {
    override fun accept(topicData: AppDelegate.TopicData) {
        val topic = topicData.topic ?: return
        if (topicData.unsubcribe) FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        else FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }
}
