/*
 * Tests file upload end to end. The bridge's onClickUploadArea opens a content picker, the picked
 * file comes back to MainActivity as an activity result, and the app logs in to and uploads to a
 * local ApiServer that the api.base.url property points RetrofitClient at. The checks read the
 * JSON answer the page gets, the bytes the server stored and the toast shown on failure.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val folder = TemporaryFolder()

    // The page asks for a file, the user picks it, and the main looper runs until the upload's callbacks are done
    private fun pickAndUpload(activity: MainActivity, file: File) {
        activity.page.onClickUploadArea("attachment", "", "&quot;false&quot;")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Delivers RESULT_OK with the file: URI to the activity, as a picker would for that
        // request.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(activity.mSweetAlertDialog!!.isShowing)
        // The HTTP calls run on real sockets, so the wait is capped at ten seconds of wall-clock
        // time and sleeps 10 ms between looper runs to let them progress.
        val end = System.currentTimeMillis() + 10000
        while (activity.mSweetAlertDialog!!.isShowing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(activity.mSweetAlertDialog!!.isShowing)
    }

    private fun file(name: String, text: String) = folder.newFile(name).apply { writeText(text) }

    @Test
    fun pickedFilesUploadAndPageReadsEachAnswerOnce() {
        // The shadow MimeTypeMap gets the two extensions the picked files use.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("csv", "text/csv")
        val stored = folder.newFolder("server")
        // The server accepts the API user and key the test expects the app to send; port 0 picks a
        // free port.
        val server = ApiServer("YOUR_API_USER", "YOUR_API_KEY", stored).start(0)
        // Set before launch, since RetrofitClient reads the property each time it builds a client;
        // it is cleared in finally so other tests get the default address.
        System.setProperty("api.base.url", "http://127.0.0.1:${server.address.port}/")
        try {
            val activity = launch()
            for (picked in listOf(file("order.txt", "order 42"), file("list.csv", "a,b\n1,2"))) {
                pickAndUpload(activity, picked)
                // The first read gives the server's answer, such as error false with msg
                // "order.txt uploaded"; the second gives "false", so each answer is handed out
                // once.
                val answer = Gson().fromJson(activity.page.uploadedFileResponse, FileUploadResponse::class.java)
                assertEquals(FileUploadResponse(false, "${picked.name} uploaded"), answer)
                assertEquals("false", activity.page.uploadedFileResponse)
                assertEquals(picked.readText(), File(stored, picked.name).readText())
            }
        } finally {
            server.stop(0)
            System.clearProperty("api.base.url")
        }
    }

    @Test
    fun refusedLoginOrServerDownShowsErrorAndLeavesNothingPending() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // This key differs from the one the app sends, so login gets a 401 with no wkToken.
        val server = ApiServer("YOUR_API_USER", "another key", folder.newFolder("server")).start(0)
        val port = server.address.port
        System.setProperty("api.base.url", "http://127.0.0.1:$port/")
        try {
            val activity = launch()
            for (serverUp in listOf(true, false)) {
                // The first pass meets a refused login; the second stops the server so that the
                // connection itself fails.
                if (!serverUp) {
                    server.stop(0)
                }
                ShadowToast.reset()
                pickAndUpload(activity, file("order$serverUp.txt", "order 42"))
                assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
                assertEquals("false", activity.page.uploadedFileResponse)
            }
        } finally {
            server.stop(0)
            System.clearProperty("api.base.url")
        }
    }
}
