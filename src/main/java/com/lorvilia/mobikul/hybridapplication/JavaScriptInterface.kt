package com.lorvilia.mobikul.hybridapplication

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId

import java.io.File

class JavaScriptInterface(var context: Context) {
    @JavascriptInterface
    fun getMobileNotificationToken(): String? {
        val mTokenValue = MainActivity.mTokenValue
        // Falls back to FirebaseInstanceId until onNewToken has stored a token in MainActivity.
        if (TextUtils.isEmpty(mTokenValue)) {
            return FirebaseInstanceId.getInstance().token
        }
        return mTokenValue
    }

    /**
     * Receive a file uploading request from Web View and start picking the required document from the client
     *
     * @param fieldId - field element identifier
     * @param type    - type of documents allowed to be picked
     */
    @JavascriptInterface
    fun onClickUploadArea(fieldId: String?, type: String?, multiple: String?) {
        val fieldId = fieldId ?: ""
        val type = type ?: ""
        var multiple = multiple ?: ""
        try {
            // The page may send the flag with HTML-encoded quotes, which are stripped before it
            // goes to selectFile.
            if (multiple.contains("&quot;")) {
                multiple = multiple.replace("&quot;", "")
            }
            (context as MainActivity).selectFile(fieldId, type, multiple)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receive a FCM Topics List from Web View and make the client subscribed all topics in it
     *
     * @param topicArray - FCM Topic List array
     */
    @JavascriptInterface
    fun subscribeToTopics(
        topicArray: Array<String>?,
        unsubscribeTopicArray: Array<String>?
    ) {
        println("--  subscribeToTopics  --")
        println("topicArray :--> ${topicArray?.size}")
        println("unsubscribeTopicArray :--> ${unsubscribeTopicArray?.size}")
        if (unsubscribeTopicArray != null && unsubscribeTopicArray.isNotEmpty()) {
            // This instance is never started as a service; it only gives access to the topic
            // helpers. Unsubscribe requests are issued before subscribe requests.
            FCMFirebaseMessagingService().unsubscribeTopics(unsubscribeTopicArray)
            unsubscribeTopicArray.forEach {
                println("unsubscribeTopicArray --> ${it}")
            }
        }
        if (topicArray != null && topicArray.isNotEmpty()) {
            FCMFirebaseMessagingService().subscribeTopics(topicArray)
            topicArray.forEach {
                println("TopicArray --> ${it}")
            }
        }
    }

    /**
     * Download a file from Web View provided directly by URL
     *
     * @param url      - URL of the file
     * @param fileName - File Name to be saved in the storage device
     * @param mimeType - mimeType
     */
    @JavascriptInterface
    fun downloadFileOnDevice(url: String, fileName: String?, mimeType: String?) {
        println("url -->${url}")
        println("fileName -->${fileName}")
        println("mimeType -->${mimeType}")
        try {
            val netPdfName = if (TextUtils.isEmpty(fileName)) url.split("/").last() else fileName!!
            // If no MIME type is given, application/pdf is assumed.
            val netPdfMime = if (TextUtils.isEmpty(mimeType)) "application/pdf" else mimeType!!
            // The name is checked before anything is queued, so names such as "../x" cannot put
            // files outside Downloads.
            if (!isInsideDownloads(netPdfName)) {
                throw IllegalArgumentException("Invalid file name: $netPdfName")
            }
            val request = DownloadManager.Request(Uri.parse(url))
            // Sends the cookies the WebView holds for this URL, so downloads that need the page's
            // session still work.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            request.setDescription(context.resources.getString(R.string.download_started))
            request.setTitle(netPdfName)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, netPdfName)
            request.setMimeType(netPdfMime)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
        }
    }

    private fun isInsideDownloads(name: String): Boolean {
        // Both paths are made canonical, so ".." segments and symlinks are resolved before they
        // are compared.
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        val target = File(base, name).canonicalFile
        // The trailing separator rejects Downloads itself (name "" or ".") and sibling folders
        // like "Downloads2". "a.pdf" passes, but "../a.pdf" does not.
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Receive a Print Page Signal from Web View & print current page
     */
    @JavascriptInterface
    fun createPagePrint(docName: String) {
        (context as MainActivity).createWebPagePrint(docName)
    }

    /**
     * Receive a click event on Share Button From WebView & handle sharing intent
     */
    @JavascriptInterface
    fun onClickShareButton(url: String) {
        var intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.type = "text/plain"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The three-argument createChooser exists only from API 22 onward; older devices get
            // the plain send intent.
            intent = Intent.createChooser(intent, "Choose an Action:", null)
            context.startActivity(intent)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Returns the pending upload response and clears it, or "false" when there is none
     */
    @get:JavascriptInterface
    val uploadedFileResponse: String?
        get() {
            // Each response is read once: it is cleared after reading, and "false" means nothing
            // is pending.
            var uploadedResponseFromServer = (context as MainActivity).uploadedResponseFromServer
            if (uploadedResponseFromServer != null) {
                (context as MainActivity).uploadedResponseFromServer = null
            } else {
                uploadedResponseFromServer = "false"
            }
            println("getUploadedFileResponse -->${uploadedResponseFromServer}")
            return uploadedResponseFromServer
        }
}
