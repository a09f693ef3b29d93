package com.lorvilia.mobikul.hybridapplication

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's start: Robolectric, as Android's launcher would, creates MainActivity (with the
// redirect_url extra when the property redirect_url is set), runs its 1-second timer and prints the screen.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("redirect_url")?.let { intent.putExtra("redirect_url", it) }
        val activity = launch(intent)
        for ((name, id) in listOf("splash" to R.id.splash_iv, "progress bar" to R.id.progressBar,
                "web view" to R.id.web_view, "no-internet view" to R.id.no_internet_view)) {
            println("$name: " + if (activity.shows(id)) "visible" else "hidden")
        }
        println("web view loads: " + shadowOf(activity.web).lastLoadedUrl)
    }
}
