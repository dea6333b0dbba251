package com.lanbenex.nestforskillmessages

import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        const val SITE = "https://dev.messaging-site.example"
    }

    @Before
    fun forgetState() {
        MainActivity.lastFcmToken = null
        AppState.currentThreadId = null
    }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun finishPage(activity: MainActivity, url: String) =
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)

    @Test
    fun startLoadsTheMessagesAppWithItsSettingsCookiesAndChannel() {
        val activity = launch().get()
        val web = activity.webView
        assertEquals("$SITE/messages-app/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith("NFS_MESSAGES_APP"))
        val cookies = CookieManager.getInstance()
        assertTrue(cookies.acceptCookie())
        assertTrue("nfs_app=messages" in cookies.getCookie(SITE))
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("messages")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertFalse(FirebaseApp.getApps(activity).isEmpty())
    }

    @Test
    fun notificationOpensItsConversationAndHandsTheThreadToMessagesOnce() {
        val activity = launch(Intent().putExtra("open_thread_id", "42")).get()
        assertEquals("$SITE/messages-app/#/conversation/42", shadowOf(activity.webView).lastLoadedUrl)
        finishPage(activity, "$SITE/bp-messages/")
        assertEquals("localStorage.setItem('nfs_open_thread', \"42\");", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertFalse(activity.intent.hasExtra("open_thread_id"))
    }

    @Test
    fun backClosesTheConversationOrElseLeavesTheApp() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("location.hash = '#/'" in web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"exit\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appIsVisibleOnlyWhileResumed() {
        val controller = launch()
        assertTrue(AppState.appVisible)
        controller.pause()
        assertFalse(AppState.appVisible)
    }
}
