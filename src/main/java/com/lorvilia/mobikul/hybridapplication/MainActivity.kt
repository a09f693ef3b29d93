/*
 * Shows a web store in a WebView and switches between a splash image with progress bar, the page,
 * and a no-connection view, based on what isNetworkAvailable reports. onCreate sets up the
 * WebView, its clients and JavaScript bridge, asks for permissions and starts a one-second timer
 * that calls resumeDisplay to load the first page. The inner MyBrowser hands tel: and mailto:
 * links to other apps, reloads other links tagged with device=mobile&os=android, and clears the
 * overlays when a page finishes. A file picked through selectFile comes back through
 * onActivityResult to uploadFileToServer, which fetches a token and then posts the file.
 */
package com.lorvilia.mobikul.hybridapplication

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import java.io.File
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate and used only to delay the swipe-to-refresh reload by 1000 ms; being
     * lateinit, reading it before onCreate throws.
     */
    private lateinit var mHandler: Handler
    /**
     * Replaced by a new Runnable on every refresh gesture, so it only ever holds the most recently
     * posted reload.
     */
    private lateinit var mRunnable: Runnable

    /**
     * The progress dialog shown during an upload; showDefaultAlertDialog overwrites it with a new
     * instance each time and dismissAlertDialog closes whichever one it currently points to.
     */
    var mSweetAlertDialog: SweetAlertDialog? = null
    /**
     * Request code shared by selectFile and onActivityResult; the two must agree or a picked file
     * is ignored.
     */
    private val REQUEST_GET_SINGLE_FILE: Int = 10
    /**
     * The three fields below are filled in onActivityResult from the picker result;
     * uploadFileToServer reads selectedFilePath from them.
     */
    private var uriData: Uri? = null
    private var selectedFilePath: String? = null
    /**
     * Holds the successful upload reply serialised back to JSON; it keeps its previous value
     * (initially null) when an upload fails or the server reports an error.
     */
    var uploadedResponseFromServer: String? = null
    private var mFileUri: Uri? = null

    companion object {
        /**
         * Shared by every instance through the companion object; it stays empty until the Firebase
         * token task in onCreate succeeds, so readers must handle the empty string.
         */
        var mTokenValue: String = ""
    }

    // Request the runtime permissions that are not granted yet
    private fun askForPermission() {
        // Collects only the permissions not yet granted and asks for them in one request with code
        // 0; this class does not override onRequestPermissionsResult, so a denial is not acted on
        // here.
        val permissionArray = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.CALL_PHONE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.ACCESS_NETWORK_STATE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.VIBRATE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.WAKE_LOCK)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.RECEIVE_SMS)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.ANSWER_PHONE_CALLS)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_INCALL_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.BIND_INCALL_SERVICE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_OWN_CALLS) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.MANAGE_OWN_CALLS)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            permissionArray.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
        }

        ActivityCompat.requestPermissions(this, permissionArray.toTypedArray(), 0)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Notifications meant for this channel must be posted with the same id string;
            // IMPORTANCE_HIGH lets them appear as heads-up alerts.
            val channel = NotificationChannel("com.mobikul.hybridshopware6", "Shopping", importance)
            channel.enableLights(true)
            channel.setLightColor(Color.GREEN)
            channel.enableVibration(true)
            // The platform reads this as alternating off/on durations in milliseconds, starting
            // with a 100 ms wait before the first 200 ms buzz.
            channel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)

            // Register the channel with the system
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Runs when the startup timer ends; it prefers a redirect_url extra from the launching intent
     * over the default start address. The splash and progress bar stay up until onPageFinished
     * hides them.
     */
    private fun resumeDisplay() {
        if (isNetworkAvailable()) {
            findViewById<View>(R.id.no_internet_view).visibility = View.GONE
            findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
            if (intent != null && intent.hasExtra("redirect_url")) {
                findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("redirect_url"))
            } else {
                findViewById<WebView>(R.id.web_view).loadUrl("https://demo-store.example/hybrid/public/?device=mobile&os=android")
            }
        } else {
            // With no connection, no page load will ever reach onPageFinished, so the splash and
            // progress bar are hidden here instead.
            findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
            findViewById<WebView>(R.id.web_view).visibility = View.GONE
            findViewById<ImageView>(R.id.splash_iv).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        }
    }

    /**
     * Only acts on API 21 and later; on older versions the call does nothing. The job name is the
     * app name plus a fixed suffix, so an app named "Shop" produces "Shop Document Print Job",
     * while docName is what the adapter uses as the document title.
     */
    fun createWebPagePrint(docName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val printManager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val printAdapter = findViewById<WebView>(R.id.web_view).createPrintDocumentAdapter(docName)
            val jobName = getString(R.string.app_name) + " Document Print Job"
            printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
        }
    }

    /**
     * Safe to call when no dialog was ever created; any exception from dismiss is logged and
     * swallowed so a late upload callback cannot crash the screen.
     */
    fun dismissAlertDialog() {
        try {
            mSweetAlertDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getMimeType(uri: Uri): String? {
        return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            applicationContext.contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
        }
    }

    /**
     * True only when an active network exists and reports itself connected. If the lookup throws,
     * the method returns true, so the WebView is shown and a load is attempted rather than the
     * offline view.
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }

    }

    /**
     * Acts only on a successful result for REQUEST_GET_SINGLE_FILE; cancelled picks and other
     * request codes fall through after the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_GET_SINGLE_FILE) {
            uriData = data!!.data
            val path = FileHelper.getPath(this, uriData)
            try {
                if (path != null) {
                    val file = File(path)
                    mFileUri = Uri.fromFile(file)
                }
                // Assigned even when FileHelper returns null; in that case uploadFileToServer
                // fails inside its own try and shows the error toast, so the catch below does not
                // see it.
                selectedFilePath = path
                uploadFileToServer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // on Create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_main)

        createNotificationChannel()

        // Starting state: the splash and spinner are visible and the WebView is hidden until the
        // first page finishes or resumeDisplay finds no network.
        findViewById<ImageView>(R.id.splash_iv).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.web_view).visibility = View.GONE
        findViewById<View>(R.id.no_internet_view).visibility = View.GONE

        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread, so the delayed refresh runs on the UI thread.
        mHandler = Handler()

        // Web View
        val webSettings = findViewById<WebView>(R.id.web_view).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        // Permission
        askForPermission()

        // The client, chrome client and JavaScript bridge are all attached before the timer fires,
        // so the first page load already uses them.
        findViewById<WebView>(R.id.web_view).webViewClient = MyBrowser()

        // Location Webview
        findViewById<WebView>(R.id.web_view).webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Grants geolocation to every origin that asks, without remembering the choice
                // (the last argument), so the prompt repeats for each request.
                callback.invoke(origin, true, false)
            }
        }

        // Load Main Url After 1 second
        object : CountDownTimer(1000, 100) {
            /**
             * Ticks every 100 ms but does nothing; only the finish after about 1000 ms matters.
             */
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                resumeDisplay()
            }
        }.start()

        //JavaScript Interface
        findViewById<WebView>(R.id.web_view).addJavascriptInterface(JavaScriptInterface(this), "MobikulSWHybrid")

        // Swipe Refresh
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setDistanceToTriggerSync(250)
        // A pull of at least 250 pixels triggers this; the reload is posted 1000 ms later through
        // mHandler. Online, it reloads the current URL, or else the redirect extra, or else the
        // start address, and onPageFinished stops the spinner. Offline, no load happens, so the
        // spinner is stopped here.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            mRunnable = Runnable {
                if (isNetworkAvailable()) {
                    findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                    findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(findViewById<WebView>(R.id.web_view).url)) {
                        findViewById<WebView>(R.id.web_view).loadUrl(findViewById<WebView>(R.id.web_view).url)
                    } else if (intent != null && intent.hasExtra("redirect_url")) {
                        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("redirect_url"))
                    } else {
                        findViewById<WebView>(R.id.web_view).loadUrl("https://demo-store.example/hybrid/public/?device=mobile&os=android")
                    }
                } else {
                    findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
                    findViewById<WebView>(R.id.web_view).visibility = View.GONE
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }

            mHandler.postDelayed(mRunnable, 1000)
        }

        // Get FireBase Device Token
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let {
                // Runs asynchronously; a failed task leaves mTokenValue unchanged.
                mTokenValue = it.token
            }
        }
    }
    
    /**
     * Both shouldOverrideUrlLoading overloads share the same logic: the String form is called on
     * older platforms and the WebResourceRequest form on newer ones, so any change must be made to
     * both.
     */
    inner class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
            // tel: prefix is matched case-sensitively, while mailto: is matched ignoring case.
            if (url.startsWith("tel:")) {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse(url)
                startActivity(callIntent)
                return true
            } else if (url.startsWith("mailto:", true)) {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                startActivity(Intent.createChooser(i, "Send Mail Using"))
                return true
            }

            if (isNetworkAvailable()) {
                findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
                // Every other link is reloaded by this WebView with the marker query added. For
                // example, /cart becomes /cart?device=mobile&os=android and /p?id=5 becomes
                // /p?id=5&device=mobile&os=android, while a URL that already carries the marker is
                // loaded unchanged, so it never gets a second copy.
                if (url.contains("device=mobile&os=android")) {
                    findViewById<WebView>(R.id.web_view).loadUrl(url)
                } else if (url.contains("?")) {
                    findViewById<WebView>(R.id.web_view).loadUrl("$url&device=mobile&os=android")
                } else {
                    findViewById<WebView>(R.id.web_view).loadUrl("$url?device=mobile&os=android")
                }
            } else {
                findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
                findViewById<WebView>(R.id.web_view).visibility = View.GONE
                // Returning false lets the WebView continue the navigation itself, while the
                // no-connection view covers the screen.
                return false
            }
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.toString().startsWith("tel:")) {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse(request.url.toString())
                startActivity(callIntent)
                return true
            } else if (request.url.toString().startsWith("mailto:", true)) {
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse(request.url.toString()))
                startActivity(Intent.createChooser(i, "Send Mail Using"))
                return true
            }

            if (isNetworkAvailable()) {
                findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
                if (request.url.toString().contains("device=mobile&os=android")) {
                    findViewById<WebView>(R.id.web_view).loadUrl(request.url.toString())
                } else if (request.url.toString().contains("?")) {
                    findViewById<WebView>(R.id.web_view).loadUrl("${request.url}&device=mobile&os=android")
                } else {
                    findViewById<WebView>(R.id.web_view).loadUrl("${request.url}?device=mobile&os=android")
                }
            } else {
                findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
                findViewById<WebView>(R.id.web_view).visibility = View.GONE
                return false
            }
            return true
        }

        /**
         * HTTP error replies while the device is online leave the page visible; only a lost
         * connection switches to the offline view.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
            }
        }

        /**
         * The older error callback is used by earlier platform versions and applies the same
         * offline check as the request-based overload.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
            println("url --> $url")
            super.onPageStarted(view, url, bitmap)
            // Paired with onPageFinished, which hides the bar again.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Resetting both scroll positions to the top makes scrollChangedListener re-enable
            // swipe-to-refresh for the new page.
            view.scrollTo(0, 0)
            findViewById<LinearLayout>(R.id.container_ll).scrollTo(0, 0)
            if (isNetworkAvailable()) {
                if (findViewById<View>(R.id.no_internet_view).visibility == View.VISIBLE) {
                    findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                }
            }

            if (findViewById<WebView>(R.id.web_view).visibility == View.GONE) {
                findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
            }

            if (findViewById<ImageView>(R.id.splash_iv).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.splash_iv).visibility = View.GONE
            }

            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            // Also ends any spinner started by a swipe refresh whose reload went through.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling refuses pages with certificate errors instead of loading them.
            handler.cancel()
        }
    }

    // Key Down
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back first walks the WebView history; only when there is none does the default
            // handling run, which finishes the activity.
            KeyEvent.KEYCODE_BACK -> if (findViewById<WebView>(R.id.web_view).canGoBack()) {
                findViewById<WebView>(R.id.web_view).goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Enables pull-to-refresh only while the page is scrolled to its very top, so dragging down
     * inside a scrolled page scrolls the content instead of reloading it.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = findViewById<WebView>(R.id.web_view).scrollY == 0
    }

    // on Start
    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop with the same instance, so the listener is
        // attached only while the screen is started.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    // on Stop
    override fun onStop() {
        super.onStop()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
    }

    //Select File
    fun selectFile(fieldId: String, type: String, multiple: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), REQUEST_GET_SINGLE_FILE)
    }

    //Load Alert Dailog
    fun showDefaultAlertDialog() {
        // Builds a fresh non-cancelable progress dialog each time, so the user cannot close it;
        // every completion path of uploadFileToServer closes it through dismissAlertDialog.
        try {
            mSweetAlertDialog = SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE)
            mSweetAlertDialog!!.setTitleText(getString(R.string.please_wait))
            mSweetAlertDialog!!.progressHelper.barColor = resources.getColor(R.color.colorAccent)
            mSweetAlertDialog!!.setCancelable(false)
            mSweetAlertDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // File Upload to Server
    fun uploadFileToServer() {
        // Shows the progress dialog and wraps the file in one multipart part named file_, using
        // the file's own name and an extension-based MIME type. For example, .../invoice.pdf is
        // sent as invoice.pdf with type application/pdf. It then calls apiLogin, and only a
        // non-empty token leads to the upload call. Every outcome, whether a login failure, an
        // empty token, an upload failure, an upload reply or an exception thrown here, closes the
        // dialog.
        try {
            showDefaultAlertDialog()
            val parts = ArrayList<MultipartBody.Part>()
            // Throws when no path was picked, which the outer catch reports as a generic error.
            val file = File(selectedFilePath!!)
            val fileUri = Uri.fromFile(file)
            val fileBody: RequestBody = RequestBody.create(MediaType.parse(getMimeType(fileUri)), file)
            parts.add(MultipartBody.Part.createFormData("file_", file.name, fileBody))


            // create upload service client
            val service = RetrofitClient.getClient().create(ApiInterface::class.java)
            service.apiLogin("YOUR_API_USER", "YOUR_API_KEY").enqueue(object : Callback<ApiTokenResponse> {
                override fun onFailure(call: Call<ApiTokenResponse>, t: Throwable) {
                    t.printStackTrace()
                    dismissAlertDialog()
                    Toast.makeText(this@MainActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }

                // Retrofit delivers these callbacks on the main thread, which is what allows the
                // Toast and dialog calls inside them.
                override fun onResponse(call: Call<ApiTokenResponse>, loginresponse: Response<ApiTokenResponse>) {
                    val token = loginresponse.body()?.wkToken
                    if (!TextUtils.isEmpty(token)) {
                        RetrofitClient.getClient().create(ApiInterface::class.java).uploadFileToServer(RequestBody.create(
                                MediaType.parse("text/plain"), token!!),
                                parts).enqueue(object : Callback<FileUploadResponse> {
                            override fun onFailure(call: Call<FileUploadResponse>, t: Throwable) {
                                t.printStackTrace()
                                dismissAlertDialog()
                                Toast.makeText(this@MainActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                            }

                            // For a non-2xx reply body() is null, so nothing is stored and no
                            // message toast appears; only the dialog is closed. A successful
                            // body's msg is shown whether or not it reports an error.
                            override fun onResponse(call: Call<FileUploadResponse>, fileresponse: Response<FileUploadResponse>) {
                                dismissAlertDialog()
                                if (fileresponse.body()?.error == false) {
                                    uploadedResponseFromServer = Gson().toJson(fileresponse.body())
                                    println("File Upload Api Response From Server --> $uploadedResponseFromServer")
                                }
                                if (!TextUtils.isEmpty(fileresponse.body()?.msg)) {
                                    Toast.makeText(this@MainActivity, fileresponse.body()?.msg, Toast.LENGTH_SHORT).show()
                                }

                            }
                        })
                    } else {
                        dismissAlertDialog()
                        Toast.makeText(this@MainActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            dismissAlertDialog()
            Toast.makeText(this@MainActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
        }
    }
}
