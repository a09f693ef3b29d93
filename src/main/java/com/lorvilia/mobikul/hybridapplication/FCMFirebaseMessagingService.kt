/*
 * Turns incoming FCM data messages into notifications that open MainActivity when tapped,
 * optionally carrying a redirect_url extra and a downloaded banner picture, and keeps the stored
 * token and topic subscriptions current. onMessageReceived reads the title, body, id, redirect_url
 * and bannerImage keys from the data map. The id value is both the PendingIntent request code and
 * the notification id, so a later message with the same id replaces the earlier notification.
 * onNewToken saves the token in MainActivity.mTokenValue, then subscribes to a fixed topic through
 * subscribeTopics. The topic helpers keep no state and only call the FirebaseMessaging singleton.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import java.io.InputStream
import java.net.URL

class FCMFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Reading the payload throws if data is null, and the outer catch then drops the message
     * without showing anything.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        println("remoteMessage -->$remoteMessage")
        println("remoteMessage.toString -->${remoteMessage.toString()}")
        println("remoteMessage.toString -->${remoteMessage?.data?.toString()}")
        println("remoteMessage?.priority -->${remoteMessage?.priority}")
        println("remoteMessage?.originalPriority -->${remoteMessage?.originalPriority}")
        try {
            val intent = Intent(this, MainActivity::class.java)
            // The extra is added only when the key exists, so MainActivity gets no redirect_url
            // otherwise.
            if (remoteMessage?.data!!.containsKey("redirect_url")) {
                intent.putExtra("redirect_url", remoteMessage?.data!!["redirect_url"])
            }
            // The notification's id as request code, so that each notification keeps its own
            // redirect_url; FLAG_ONE_SHOT: the tap intent can be used only once. A missing or
            // non-numeric "id" throws here, and the outer catch logs it without posting anything.
            val pendingIntent = PendingIntent.getActivity(
                this, remoteMessage?.data!!["id"]?.toInt()!! /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Posts on the channel with this id; on Android 8 and later the channel's importance
            // applies, and setPriority below only affects older versions.
            val notificationBuilder = NotificationCompat.Builder(
                this,
                "com.mobikul.hybridshopware6"
            ).apply {
                setSmallIcon(R.drawable.ic_app)
                // Missing title or body keys give null text, but the notification is still built
                // and posted.
                setContentTitle(remoteMessage?.data?.get("title"))
                setContentText(remoteMessage?.data?.get("body"))
                setAutoCancel(true)
                setSound(defaultSoundUri)
                setContentIntent(pendingIntent)
                setPriority(Notification.PRIORITY_MAX)
            }
            run {
                val bigPictureStyle = NotificationCompat.BigPictureStyle()
                try {
                    var bannerImage = ""
                    // A missing or empty bannerImage leaves the style unset, so a plain text
                    // notification is shown.
                    if (remoteMessage?.data!!.containsKey("bannerImage")) {
                        bannerImage = remoteMessage?.data!!["bannerImage"] as String
                    }
                    if (bannerImage.isNotEmpty()) {
                        val url = URL(bannerImage)
                        // Fetches the image synchronously on this thread; a bad URL or network
                        // error is caught below, and only the picture is lost.
                        val image: InputStream = url.content as InputStream
                        val largeIcon = image.use { BitmapFactory.decodeStream(it) }
                        bigPictureStyle.bigPicture(largeIcon)
                        // The summary comes from the notification block, not the data map, so it
                        // is null for data-only messages.
                        bigPictureStyle.setSummaryText(remoteMessage?.notification?.body)
                        notificationBuilder.setStyle(bigPictureStyle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The notification is shown even when the banner image could not be loaded
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // "id" must be present and numeric. For example, "42" posts as notification
                    // 42.
                    notificationManager.notify(
                        remoteMessage?.data!!["id"]?.toInt()!!, notificationBuilder.build()
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        println("FCM TOKEN -->$token")
        // A null token leaves the stored value unchanged, but the topic subscription still runs.
        token?.let { MainActivity.mTokenValue = it }
        subscribeTopics(arrayOf("wksw5hybrid"))
    }

    /**
     * A null array does nothing; each topic is subscribed separately and the returned tasks are
     * not awaited.
     */
    fun subscribeTopics(topics: Array<String>?) {
        topics?.let {
            val fireBase = FirebaseMessaging.getInstance()
            it.forEach {
                fireBase.subscribeToTopic(it)
            }
        }
    }

    /**
     * Mirrors subscribeTopics, removing each topic without waiting for the result.
     */
    fun unsubscribeTopics(topics: Array<String>?) {
        topics?.let {
            val fireBase = FirebaseMessaging.getInstance()
            it.forEach {
                fireBase.unsubscribeFromTopic(it)
            }
        }
    }
}
