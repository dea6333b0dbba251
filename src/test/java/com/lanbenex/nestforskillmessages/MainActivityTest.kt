/*
 * Robolectric tests that drive MainActivity through its WebView, its WebViewClient and
 * WebChromeClient, and the object the page reaches as window.NFSBridge, then check what it loaded,
 * started, asked for or logged. An HTTPS server from WordPressStub runs for the whole class and
 * answers the admin-ajax posts. Those answers arrive off the test thread, so the token tests poll
 * with await. Pages never really load here, so helpers call the client callbacks by hand with the
 * URL a finished page would report. The process-wide values in AppState and
 * MainActivity.lastFcmToken are cleared before each test.
 */
package com.lanbenex.nestforskillmessages

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.WordPressStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * WordPressStub listens on this same host, so every URL built from it reaches that server.
         */
        const val SITE = "https://dev.messaging-site.example"

        /**
         * One server serves all tests of the class; JvmStatic is needed because JUnit calls
         * BeforeClass and AfterClass methods as static methods.
         */
        @BeforeClass @JvmStatic
        fun startSite() = WordPressStub.start()

        @AfterClass @JvmStatic
        fun stopSite() { WordPressStub.stop() }
    }

    /**
     * These values live in objects that outlive a single activity, so a value left by one test
     * would change what the next one sees.
     */
    @Before
    fun forgetState() {
        MainActivity.lastFcmToken = null
        AppState.currentThreadId = null
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView is built and its
     * first URL already loaded when this returns.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The tests expect the WebView to be the first child of the content view.
     */
    private val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * Calls the client's onPageFinished directly, standing in for the end of a page load.
     */
    private fun finishPage(activity: MainActivity, url: String) =
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)

    // as the page calls window.NFSBridge
    private fun bridge(activity: MainActivity, method: String, argument: String) {
        // Reflection finds the public one-String method of that name on the object registered
        // under NFSBridge and calls it as the page's script would.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("NFSBridge")
        bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, argument)
    }

    /**
     * Polls every 20 ms for up to 10 seconds; past the deadline check throws IllegalStateException
     * with "timed out" and fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun logs() = ShadowLog.getLogsForTag("NFS_MESSAGES")

    /**
     * Matches any substring of a message under that tag, not the whole message.
     */
    private fun logged(text: String) = logs().any { text in it.msg }

    @Test
    fun startLoadsTheMessagesAppWithItsSettingsCookiesAndChannel() {
        val activity = launch().get()
        val web = activity.webView
        // With no extras, the first load is the messages-app page of the site.
        assertEquals("$SITE/messages-app/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith("NFS_MESSAGES_APP"))
        val cookies = CookieManager.getInstance()
        assertTrue(cookies.acceptCookie())
        // The cookie marks requests to the site as coming from this app.
        assertTrue("nfs_app=messages" in cookies.getCookie(SITE))
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("messages")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Firebase must be initialised before any push token can exist.
        assertFalse(FirebaseApp.getApps(activity).isEmpty())
    }

    @Test
    fun notificationOpensItsConversationAndHandsTheThreadToMessagesOnce() {
        // The notification's thread id is carried in the open_thread_id extra.
        val activity = launch(Intent().putExtra("open_thread_id", "42")).get()
        assertEquals("$SITE/messages-app/#/conversation/42", shadowOf(activity.webView).lastLoadedUrl)
        finishPage(activity, "$SITE/bp-messages/")
        // The id is written into localStorage once the page has finished, quoted as a JSON string.
        assertEquals("localStorage.setItem('nfs_open_thread', \"42\");", shadowOf(activity.webView).lastEvaluatedJavascript)
        // The extra is removed, so a later finished page does not hand over the thread again.
        assertFalse(activity.intent.hasExtra("open_thread_id"))
    }

    @Test
    fun linksStayInsideTheSiteOrOpenOutsideThroughTheRouter() {
        val activity = launch().get()
        val started = shadowOf(activity)
        // true means the WebView must not load the URL itself; false means it stays in the
        // WebView.
        fun open(url: String) = shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        assertTrue(open("https://example.org/page"))
        // An outside URL goes to whatever activity handles it.
        assertEquals("https://example.org/page", started.nextStartedActivity.dataString)
        assertFalse(open("$SITE/activite/"))
        // Opening a conversation URL stays in the WebView and records its thread id in AppState.
        assertFalse(open("$SITE/bp-messages/#/conversation/42"))
        // All opens share one activity and AppState, so the outcome of later opens can depend on
        // earlier ones.
        assertEquals("42", AppState.currentThreadId)
        assertTrue(open("$SITE/membres/alice/"))
        // A member profile is sent to the main app's package rather than loaded here.
        assertEquals("fr.lanbenex.app", started.nextStartedActivity.`package`)
        assertTrue(open("$SITE/bp-messages/#"))
        // This URL is taken over without starting any activity.
        assertNull(started.nextStartedActivity)
        // The same URL that stayed inside above is now started outside, and the recorded thread is
        // cleared.
        assertTrue(open("$SITE/activite/"))
        assertEquals("$SITE/activite/", started.nextStartedActivity.dataString)
        assertNull(AppState.currentThreadId)
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException.
        // The test still expects true for an unknown scheme.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("whatsapp://send?text=hi"))
    }

    @Test
    fun profileOpensTheMainAppOrElseItsStorePage() {
        val activity = launch().get()
        val packages = shadowOf(activity.packageManager)
        // Only intents that resolve can start, so the result depends on which activities are
        // registered.
        shadowOf(activity.application).checkActivities(true)
        val store = ComponentName("com.android.vending", "Store")
        packages.addActivityIfNotPresent(store)
        packages.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        val profile = "$SITE/membres/alice/"
        bridge(activity, "openProfile", profile)
        // With only a store that handles https, the profile opens the main app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=fr.lanbenex.app",
            shadowOf(activity).nextStartedActivity.dataString)

        val mainApp = ComponentName("fr.lanbenex.app", "fr.lanbenex.app.MainActivity")
        packages.addActivityIfNotPresent(mainApp)
        packages.addIntentFilterForActivity(mainApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("nfs")
        })
        // Once a handler for the nfs scheme exists, the same call opens the main app instead, with
        // the profile URL encoded.
        bridge(activity, "openProfile", profile)
        val deepLink = shadowOf(activity).nextStartedActivity
        assertEquals("fr.lanbenex.app", deepLink.`package`)
        assertEquals("nfs://open?url=${Uri.encode(profile)}", deepLink.dataString)
    }

    @Test
    fun callAsksOnlyForThePermissionsNotYetGranted() {
        val activity = launch().get()
        val app = shadowOf(activity.application)
        // The camera is already granted, so only the two audio permissions are requested.
        app.grantPermissions(CAMERA)
        bridge(activity, "requestCallPermission", "call")
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS), asked.requestedPermissions)
        app.grantPermissions(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS)
        bridge(activity, "requestCallPermission", "call")
        // When everything is granted, no new request is made, so the last request is still the
        // same object.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun finishedPageAsksForNotificationsUntilGrantedAndLogsTheAnswer() {
        val activity = launch().get()
        finishPage(activity, "$SITE/messages-app/")
        val asked = shadowOf(activity).lastRequestedPermission
        // The finished page asks for notifications with this request code.
        assertEquals(202, asked.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        // Both answers are only logged, under the same tag that logs() reads.
        activity.onRequestPermissionsResult(202, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertTrue(logged("Notifications refusées"))
        activity.onRequestPermissionsResult(202, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertTrue(logged("Notifications autorisées"))
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        finishPage(activity, "$SITE/messages-app/")
        // Once the permission is granted, a finished page no longer asks.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun onlyTheSiteGetsTheCameraAndMicrophoneItAsksFor() {
        val chrome = shadowOf(launch().get().webView).webChromeClient
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        fun ask(origin: String): Array<String>? {
            // null means neither grant nor deny was called, and deny records an empty array, so
            // the two outcomes stay apart.
            var granted: Array<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = asked
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }
        assertArrayEquals(asked, ask(SITE))
        // Any other origin is denied everything.
        assertArrayEquals(emptyArray<String>(), ask("https://example.org"))
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePage() {
        val activity = launch().get()
        val web = activity.webView
        val chrome = shadowOf(web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        // The chooser intent comes from params.createIntent() and is started for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val file = Uri.parse("content://media/external/file/7")
        // receiveResult delivers that result to the activity, which passes the parsed URIs to the
        // page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // Without params there is no intent to start, so it returns false.
        assertFalse(chrome.onShowFileChooser(web, callback, null))
        shadowOf(activity.application).checkActivities(true)
        // When nothing can handle the chooser intent, it returns false.
        assertFalse(chrome.onShowFileChooser(web, callback, params))
    }

    @Test
    fun pushTokenIsPostedOnceWithTheWordPressSession() {
        // The token must be set before launch, as if Firebase had already delivered it.
        MainActivity.lastFcmToken = "fcm-1"
        val activity = launch().get()
        finishPage(activity, "$SITE/messages-app/")
        // Without a session cookie the server answers success false, which the app logs as an
        // error.
        await { logs().any { it.type == Log.ERROR } }
        // The server reads the user from the first field of this cookie's value.
        CookieManager.getInstance().setCookie(SITE, "wordpress_logged_in_0a1b=bob|1767225600|s|h")
        finishPage(activity, "$SITE/messages-app/")
        await { WordPressStub.fcmTokens["bob"] != null }
        finishPage(activity, "$SITE/messages-app/")
        // Two app-token logs show that both later finished pages completed. Still only one FCM
        // token is stored, so the second one did not post it again.
        await { logs().count { "appToken enregistré" in it.msg } == 2 }
        assertEquals(listOf("fcm-1"), WordPressStub.fcmTokens["bob"])
    }

    @Test
    fun appTokenIsStoredOnlyWhenTheSiteGivesOne() {
        val activity = launch().get()
        // The app token is kept in these private preferences.
        val prefs = activity.getSharedPreferences("nfs_prefs", Activity.MODE_PRIVATE)
        finishPage(activity, "$SITE/messages-app/")
        await { logs().any { it.type == Log.ERROR } }
        // A failed answer must leave no app_token behind.
        assertFalse(prefs.contains("app_token"))
        CookieManager.getInstance().setCookie(SITE, "wordpress_logged_in_0a1b=alice|1767225600|s|h")
        finishPage(activity, "$SITE/messages-app/")
        await { prefs.contains("app_token") }
        // The stored value is the token the server issued to that user.
        assertEquals(WordPressStub.appTokens["alice"], prefs.getString("app_token", null))
    }

    @Test
    fun backClosesTheConversationOrElseLeavesTheApp() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page to close the conversation by resetting the hash.
        assertTrue("location.hash = '#/'" in web.lastEvaluatedJavascript)
        // The page's answer arrives JSON-encoded, as evaluateJavascript returns it. "handled"
        // keeps the activity open.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // "exit" finishes the activity.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"exit\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appIsVisibleOnlyWhileResumed() {
        val controller = launch()
        // setup() has resumed the activity.
        assertTrue(AppState.appVisible)
        controller.pause()
        assertFalse(AppState.appVisible)
    }
}
