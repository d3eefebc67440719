/*
 * Follows the launch the way a user would see it: it starts from the launcher intent, builds that
 * activity, and moves on to the next activity it started in this package while the current one is
 * finishing. It stops at the first screen that stays open, or when nothing new was started inside
 * the app.
 */
package com.elnomex.pos

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.elnomex.pos.util.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README), not a test: launches the manifest's launcher activity under Robolectric, as
 * Android would, after saving -Dserver.url through Prefs when one is given, and prints which screen
 * shows and the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A missing or blank property saves nothing, and Prefs keeps whatever it already holds.
        System.getProperty("server.url")?.takeIf { it.isNotBlank() }?.let { Prefs.setServerUrl(app, it) }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null && (screen == null || screen.isFinishing)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            // An intent for another package, or none at all, ends the walk.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        println("screen: ${screen?.javaClass?.simpleName}")
        // Only a screen with a WebView prints a loaded URL.
        screen?.findViewById<WebView>(R.id.webView)?.let { println("loaded: ${shadowOf(it).lastLoadedUrl}") }
    }
}
