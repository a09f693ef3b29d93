// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers:
// only the members this app calls. Messages reach the app when something calls onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val priority: Int = 0,
    val originalPriority: Int = priority
) {
    class Notification(val body: String?)
}

class FirebaseMessaging private constructor() {
    // The topics this app instance is subscribed to
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    fun unsubscribeFromTopic(topic: String) {
        topics.remove(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
