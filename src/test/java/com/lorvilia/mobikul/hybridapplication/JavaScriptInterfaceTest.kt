/*
 * Tests the JavaScriptInterface that MainActivity adds to its WebView, calling its methods
 * directly through the page extension. Token and topic calls reach the FirebaseInstanceId and
 * FirebaseMessaging singletons under stubs, and the assertions read their token and topic set.
 * Downloads, the share chooser, toasts and printing are checked through Robolectric shadows and
 * the log.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.webkit.CookieManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JavaScriptInterfaceTest {
    @Test
    fun tokenIsFirebaseInstanceIdsUntilOnNewToken() {
        // mTokenValue is static, so it is cleared first; the value read next must then come from
        // this launch.
        MainActivity.mTokenValue = ""
        val activity = launch()
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, MainActivity.mTokenValue)
        // With the field cleared again, getMobileNotificationToken must still give the instance ID
        // token.
        MainActivity.mTokenValue = ""
        assertEquals(token, activity.page.getMobileNotificationToken())

        Robolectric.setupService(FCMFirebaseMessagingService::class.java).onNewToken("new-token")
        assertEquals("new-token", activity.page.getMobileNotificationToken())
        // The topic may come from the launch or from onNewToken; the test only needs it to be
        // present.
        assertTrue("wksw5hybrid" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun subscribeToTopicsUnsubscribesThenSubscribes() {
        val topics = FirebaseMessaging.getInstance().topics
        topics.addAll(listOf("sale", "news"))
        // Both lists hold news, and news ends up subscribed, so the unsubscribe list must run
        // first: sale goes, shoes is added and news stays. The intersection ignores topics left by
        // other tests.
        launch().page.subscribeToTopics(arrayOf("shoes", "news"), arrayOf("sale", "news"))
        assertEquals(setOf("shoes", "news"), topics.intersect(setOf("sale", "shoes", "news")))
    }

    @Test
    fun downloadQueuesRequestInsideDownloadsOnly() {
        val activity = launch()
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The cookie stored for the file's URL must reach the request's Cookie header.
        CookieManager.getInstance().setCookie("https://demo-store.example/files/invoice.pdf", "session=42")
        // With no name or type given, the title invoice.pdf and the type application/pdf come from
        // the URL.
        activity.page.downloadFileOnDevice("https://demo-store.example/files/invoice.pdf", null, null)
        activity.page.downloadFileOnDevice("https://demo-store.example/files/a", "list.csv", "text/csv")
        assertEquals(2, manager.requestCount)
        for ((index, expected) in listOf(listOf("invoice.pdf", "application/pdf"), listOf("list.csv", "text/csv")).withIndex()) {
            val request = shadowOf(manager.getRequest(index.toLong()))
            assertEquals(expected[0], request.title)
            assertEquals(expected[1], request.mimeType)
            assertEquals(File(downloads, expected[0]).path, request.destination.path)
        }
        assertEquals("session=42", shadowOf(manager.getRequest(0L)).requestHeaders.single { it.first == "Cookie" }.second)

        // A name with ../ would leave the Downloads folder, so nothing is queued (the count stays
        // 2) and the error toast shows.
        activity.page.downloadFileOnDevice("https://demo-store.example/files/x.pdf", "../x.pdf", null)
        assertEquals(2, manager.requestCount)
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareStartsChooserForUrl() {
        val activity = launch()
        activity.page.onClickShareButton("https://demo-store.example/shoes")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The SEND intent is wrapped in the chooser under EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://demo-store.example/shoes", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun printReachesPrintManager() {
        val activity = launch()
        // Robolectric has no print service: PrintManager.print logs that and returns
        activity.page.createPagePrint("Order 42")
        assertEquals(listOf("Feature android.software.print not available"), ShadowLog.getLogsForTag("PrintManager").map { it.msg })
    }
}
