/*
 * Runs one JUnit test that boots MainActivity from a launcher intent under Robolectric, with the
 * WordPressStub server running, and prints the URL it loaded.
 */
package com.lanbenex.nestforskillmessages

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WordPressStub

// Starts the app under Robolectric as the launcher does, beside the site's stand-in (README: the start).
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        WordPressStub.start()
        // The finally block stops the server even if launching throws, so it no longer holds its
        // port.
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            // The WebView is the first child of the content view, as in MainActivityTest.
            val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("MainActivity loaded ${shadowOf(webView).lastLoadedUrl}")
        } finally {
            WordPressStub.stop()
        }
    }
}
