/*
 * Tests how FCMFirebaseMessagingService turns data messages into notifications, reading what it
 * posted from Robolectric's shadow NotificationManager. Each test creates the service with
 * Robolectric.setupService and passes a RemoteMessage map straight to onMessageReceived. The
 * checks cover the channel, the texts, a separate tap intent for each message, a banner image
 * fetched over HTTP, and the rule that a message needs a numeric id.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FCMFirebaseMessagingServiceTest {
    /**
     * A getter, so each read fetches the shadow for the current test's application.
     */
    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    private fun receive(data: Map<String, String>) =
            Robolectric.setupService(FCMFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))

    @Test
    fun dataMessagePostsNotificationThatOpensRedirectUrl() {
        receive(mapOf("id" to "7", "title" to "Sale", "body" to "Half price today", "redirect_url" to "https://demo-store.example/sale"))
        // The message's id field becomes the notification id, so "7" is posted as 7.
        val notification = notifications.getNotification(7)
        assertEquals("com.mobikul.hybridshopware6", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT))
        // The message has no bannerImage, so no big picture is set.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE))
        // savedIntent is the Intent inside the PendingIntent that a tap would send.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://demo-store.example/sale", tap.getStringExtra("redirect_url"))
        // MainActivity opened by the tap loads that URL
        assertEquals("https://demo-store.example/sale", shadowOf(launch(tap).web).lastLoadedUrl)

        // a second notification opens its own redirect_url, and the first keeps its own
        receive(mapOf("id" to "9", "title" to "Shoes", "body" to "New in", "redirect_url" to "https://demo-store.example/shoes"))
        assertEquals("https://demo-store.example/shoes", shadowOf(notifications.getNotification(9).contentIntent).savedIntent.getStringExtra("redirect_url"))
        // The first notification's intent still carries its own URL, so the two PendingIntents are
        // distinct, not one intent whose extra was overwritten.
        assertEquals("https://demo-store.example/sale", shadowOf(notification.contentIntent).savedIntent.getStringExtra("redirect_url"))
    }

    @Test
    fun bannerImageBecomesBigPicture() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port; the handler answers with the bytes of the app icon's PNG.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/banner") { exchange ->
            val png = File("src/main/res/drawable/ic_app.png").readBytes()
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            receive(mapOf("id" to "8", "title" to "New", "body" to "In store", "bannerImage" to "http://127.0.0.1:${server.address.port}/banner"))
        } finally {
            server.stop(0)
        }
        // The server is already stopped here, so the picture must have been downloaded before
        // onMessageReceived returned.
        assertNotNull(notifications.getNotification(8).extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun messageWithoutNumericIdPostsNothing() {
        receive(mapOf("title" to "No id", "body" to "Dropped"))
        receive(mapOf("id" to "seven", "title" to "Bad id", "body" to "Dropped"))
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
