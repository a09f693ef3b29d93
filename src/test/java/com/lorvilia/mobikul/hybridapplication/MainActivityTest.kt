/*
 * Tests MainActivity under Robolectric: start-up, link handling in its WebViewClient, page and
 * error callbacks, pull-to-refresh, SSL errors and the back key. The top-level helpers are shared
 * by the other test files in the package. launch starts the activity and advances the main looper,
 * network swaps the active connection, and web, page and shows reach the WebView, its JavaScript
 * bridge and view visibility. The WebView shadow renders nothing, so the checks read
 * lastLoadedUrl, history entries the test pushes itself, and which views are visible.
 */
package com.lorvilia.mobikul.hybridapplication

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

/**
 * The URL a plain start is expected to load: the home page with the device and os query parameters
 * that links also get.
 */
const val HOME = "https://demo-store.example/hybrid/public/?device=mobile&os=android"

// Starts MainActivity as the launcher does and runs its 1-second timer
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle(1000)
    return activity
}

/**
 * Advances the main looper's clock by millis and runs each task that falls due, so delayed posts
 * fire only when a test calls this.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

// Sets the active network; null is no network
fun network(info: NetworkInfo?) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)

/**
 * Keeps the current network so a test can restore it after network(null); the !! throws if no
 * network is active.
 */
fun online(): NetworkInfo = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo!!

val MainActivity.web: WebView get() = findViewById(R.id.web_view)
/**
 * Looks up the object MainActivity added with addJavascriptInterface under that name.
 */
val MainActivity.page get() = shadowOf(web).getJavascriptInterface("MobikulSWHybrid") as JavaScriptInterface
/**
 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
 */
fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fixed WebResourceRequest, so that the callbacks taking a request object are tested as well
     * as their String forms.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsHomeOrRedirectUrlOrShowsNoInternet() {
        var activity = launch()
        assertTrue(activity.shows(R.id.web_view))
        assertFalse(activity.shows(R.id.no_internet_view))
        assertEquals(HOME, shadowOf(activity.web).lastLoadedUrl)

        activity = launch(Intent().putExtra("redirect_url", "https://demo-store.example/sale"))
        assertEquals("https://demo-store.example/sale", shadowOf(activity.web).lastLoadedUrl)

        // a first start without network, where the token fetch fails too
        network(null)
        MainActivity.mTokenValue = ""
        // failure makes the stubbed instanceId task fail; finally clears it so later launches get
        // a token again.
        FirebaseInstanceId.getInstance().failure = IOException("SERVICE_NOT_AVAILABLE")
        activity = try { launch() } finally { FirebaseInstanceId.getInstance().failure = null }
        assertEquals("", MainActivity.mTokenValue)
        assertTrue(activity.shows(R.id.no_internet_view))
        assertFalse(activity.shows(R.id.web_view))
        // null means nothing at all was loaded, not even HOME.
        assertNull(shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun startMakesChannelAndRequestsMissingPermissions() {
        // CAMERA is granted beforehand, so only the permissions still missing may be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()
        assertEquals("Shopping", activity.getSystemService(NotificationManager::class.java).getNotificationChannel("com.mobikul.hybridshopware6").name)
        // lastRequestedPermission holds only the latest request, so location and CALL_PHONE must
        // be asked for together.
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in requested)
        assertTrue(Manifest.permission.CALL_PHONE in requested)
        assertFalse(Manifest.permission.CAMERA in requested)
    }

    @Test
    fun linksGetMobileParametersOrOpenDialerAndMail() {
        val activity = launch()
        val client = activity.web.webViewClient
        // Each check runs twice, through the String overload and the WebResourceRequest overload
        // of shouldOverrideUrlLoading, which must behave alike.
        val forms = listOf<(String) -> Boolean>({ client.shouldOverrideUrlLoading(activity.web, it) },
                { client.shouldOverrideUrlLoading(activity.web, request(it)) })
        for (open in forms) {
            // A URL without a query gets ?device=mobile&os=android; one that has a query, such as
            // ?page=2, gets &device=mobile&os=android after it; HOME already has both and loads
            // unchanged.
            assertTrue(open("https://demo-store.example/shoes"))
            assertEquals("https://demo-store.example/shoes?device=mobile&os=android", shadowOf(activity.web).lastLoadedUrl)
            open("https://demo-store.example/shoes?page=2")
            assertEquals("https://demo-store.example/shoes?page=2&device=mobile&os=android", shadowOf(activity.web).lastLoadedUrl)
            open(HOME)
            assertEquals(HOME, shadowOf(activity.web).lastLoadedUrl)

            assertTrue(open("tel:+15550100"))
            val dial = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:+15550100", dial.dataString)
            // Upper-case MAILTO: must match too; the SENDTO intent arrives wrapped in a chooser.
            assertTrue(open("MAILTO:shop@demo-store.example"))
            val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)

            val info = online()
            network(null)
            // Offline, the link is not handled (false) and the no-internet view replaces the
            // WebView; network(info) then restores the connection for the next form.
            assertFalse(open("https://demo-store.example/cart"))
            assertTrue(activity.shows(R.id.no_internet_view))
            assertFalse(activity.shows(R.id.web_view))
            network(info)
        }
    }

    @Test
    fun pageStartAndFinishAndErrorsSetWhatShows() {
        val activity = launch()
        val client = activity.web.webViewClient
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        client.onPageStarted(activity.web, HOME, null)
        assertTrue(activity.shows(R.id.progressBar))
        swipe.isRefreshing = true
        client.onPageFinished(activity.web, HOME)
        assertFalse(activity.shows(R.id.splash_iv))
        assertFalse(activity.shows(R.id.progressBar))
        assertTrue(activity.shows(R.id.web_view))
        assertFalse(swipe.isRefreshing)

        // Three error callbacks: the request error, the HTTP error with a null response, and the
        // older code-based form with -2, WebViewClient.ERROR_HOST_LOOKUP.
        val errors = listOf({ client.onReceivedError(activity.web, request(HOME), null) },
                { client.onReceivedHttpError(activity.web, request(HOME), null) },
                { client.onReceivedError(activity.web, -2, "host lookup", HOME) })
        val info = online()
        // Each error is raised once online, where the WebView must stay, and once offline, where
        // the no-internet view must show; the views are reset by hand so the next error starts
        // from the online state.
        for (error in errors) {
            network(info)
            error()
            assertTrue(activity.shows(R.id.web_view))
            assertFalse(activity.shows(R.id.no_internet_view))
            network(null)
            error()
            assertFalse(activity.shows(R.id.web_view))
            assertTrue(activity.shows(R.id.no_internet_view))
            activity.web.visibility = View.VISIBLE
            activity.findViewById<View>(R.id.no_internet_view).visibility = View.GONE
        }
    }

    // Calls the refresh listener MainActivity sets, as a pull on the SwipeRefreshLayout does
    private fun pull(activity: MainActivity) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun pullToRefreshReloadsAfterASecond() {
        val info = online()
        network(null)
        // Starts offline with a redirect_url, so nothing loads yet, but that URL is the one a
        // later refresh must load.
        val activity = launch(Intent().putExtra("redirect_url", "https://demo-store.example/sale"))
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        pull(activity)
        idle(1000)
        assertTrue(activity.shows(R.id.no_internet_view))
        assertFalse(swipe.isRefreshing)

        network(info)
        pull(activity)
        // The reload fires one second after the pull: nothing has loaded at 900 ms, and the
        // redirect URL has loaded at 1000 ms.
        idle(900)
        assertNull(shadowOf(activity.web).lastLoadedUrl)
        idle(100)
        assertEquals("https://demo-store.example/sale", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.shows(R.id.web_view))
        assertFalse(activity.shows(R.id.no_internet_view))

        shadowOf(activity.web).pushEntryToHistory("https://demo-store.example/sale")
        activity.web.loadUrl("https://demo-store.example/cart")
        shadowOf(activity.web).pushEntryToHistory("https://demo-store.example/cart")
        // History is sale then cart, and goBack returns to sale, so the refresh must reload sale,
        // the entry shown, not the cart URL loaded last.
        activity.web.goBack()
        pull(activity)
        idle(1000)
        assertEquals("https://demo-store.example/sale", shadowOf(activity.web).lastLoadedUrl)

        network(null)
        // A plain start offline has no redirect_url, so the refresh falls back to HOME.
        val plain = launch()
        network(info)
        pull(plain)
        idle(1000)
        assertEquals(HOME, shadowOf(plain.web).lastLoadedUrl)

        // dispatchOnScrollChanged is not public, so it is called by reflection to deliver the
        // scroll notice to listeners on the tree.
        val scrolled = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
        // Refresh is disabled while the WebView is scrolled down (y 300) and enabled again at the
        // top (y 0), so a pull refreshes only from the top of the page.
        activity.web.scrollTo(0, 300)
        scrolled.invoke(swipe.viewTreeObserver)
        assertFalse(swipe.isEnabled)
        activity.web.scrollTo(0, 0)
        scrolled.invoke(swipe.viewTreeObserver)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        val activity = launch()
        var answer = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        // The handler records MainActivity's answer; cancel is expected for an untrusted
        // certificate, while proceed would let the page load anyway.
        activity.web.webViewClient.onReceivedSslError(activity.web, handler,
                SslError(SslError.SSL_UNTRUSTED, SslCertificate("shop", "ca", "", ""), HOME))
        assertEquals("cancel", answer)
    }

    @Test
    fun backKeyGoesBackInHistoryThenLeaves() {
        val activity = launch()
        shadowOf(activity.web).pushEntryToHistory(HOME)
        activity.web.loadUrl("https://demo-store.example/cart")
        shadowOf(activity.web).pushEntryToHistory("https://demo-store.example/cart")
        val back = { action: Int -> KeyEvent(action, KeyEvent.KEYCODE_BACK) }
        // The test fills the history itself with HOME then cart: the first press, down then up,
        // goes back to HOME, and with no history left the second press finishes the activity.
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN))
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_UP))
        assertEquals(HOME, activity.web.url)
        assertFalse(activity.isFinishing)
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN))
        activity.dispatchKeyEvent(back(KeyEvent.ACTION_UP))
        assertTrue(activity.isFinishing)
    }
}
