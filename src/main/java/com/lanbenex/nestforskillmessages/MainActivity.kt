/*
 * Wraps a web messaging site in a full-screen WebView and connects it to Android for runtime
 * permissions, file picking, notifications and links into a separate app. onCreate sets up the
 * WebView, a WebViewClient that routes taps through isSiteHost and handleUrl, and a
 * WebChromeClient for media and file requests. It then loads a start URL chosen from the
 * "open_thread_id" intent extra. After each page load, onPageFinished injects two scripts that
 * call back through the "NFSBridge" interface and tries to post the Firebase messaging token once
 * a WordPress login cookie exists. The tokenSent and inMessages flags, lastFcmToken and AppState
 * fields carry state between these paths.
 */
package com.lanbenex.nestforskillmessages

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {
    /**
     * Holds the WebView's pending file chooser callback between onShowFileChooser and the
     * fileChooserLauncher result. It is cleared after being answered and on every failed launch,
     * so each callback is answered at most once through this field.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    companion object {
        var appToken: String? = null
        /**
         * Process-wide value written by the token success listener in onCreate and read by both
         * token send methods; it stays null until Firebase returns a token.
         */
        var lastFcmToken: String? = null
    }

    private val TAG = "NFS_MESSAGES"
    private lateinit var webView: WebView

    /**
     * Set to true by handleUrl on the first messages URL and never set back to false in this
     * class. Once true, handleUrl stops letting every site URL load and starts diverting profile
     * and non-messages links.
     */
    private var inMessages = false
    /**
     * Guards the one-time token upload. It is set before the background request starts so later
     * page loads skip the send, and sendTokenToWordPress resets it when the request throws, so a
     * later load can retry.
     */
    private var tokenSent = false

    private fun injectConversationWatcher() {
        // A window flag makes the install happen once per document even though onPageFinished
        // calls this again. The hash is checked at install, on every hashchange and once a second.
        // Only the first '/conversation/' hash triggers requestCallPermission, because
        // permissionAsked is never reset within the page. A full reload clears both and allows one
        // more request.
        webView.evaluateJavascript("""
(function () {

    if (window.__NFS_CONVERSATION_WATCHER__) return;
    window.__NFS_CONVERSATION_WATCHER__ = true;

    let permissionAsked = false;

    function checkConversation() {
        const hash = window.location.hash || '';
        
        if (
            !permissionAsked &&
            hash.includes('/conversation/')
        ) {
            permissionAsked = true;

            console.log('💬 Conversation ouverte → demande permissions');
            window.NFSBridge.requestCallPermission('call');
        }
    }

    // 1️⃣ au chargement
    checkConversation();

    // 2️⃣ à chaque changement de hash
    window.addEventListener('hashchange', checkConversation);

    // 3️⃣ fallback sécurité (SPA chelou)
    setInterval(checkConversation, 1000);

})();
""", null)
    }

    /**
     * Posts action nfs_get_app_token with the WebView's cookies and stores data.token from the
     * JSON reply under "app_token" in the private "nfs_prefs" preferences. It runs on every
     * onPageFinished, so each page load sends one request. Without cookies the thread just ends.
     * Network errors, non-JSON replies and a missing data.token all end in the catch and are only
     * logged.
     */
    private fun fetchAndStoreAppToken() {

        val url = URL("https://dev.messaging-site.example/wp-admin/admin-ajax.php")

        // The network call runs on its own thread because Android forbids network I/O on the main
        // thread; nothing in it touches the WebView.
        Thread {
            try {

                val cookies = CookieManager.getInstance()
                    .getCookie("https://dev.messaging-site.example")

                if (cookies == null) {
                    return@Thread
                }

                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true

                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                // Passing the WebView's cookie string lets the server see the same login session
                // as the page.
                conn.setRequestProperty("Cookie", cookies)

                val body = "action=nfs_get_app_token"

                conn.outputStream.use {
                    it.write(body.toByteArray())
                }

                // HttpURLConnection throws when reading the body of a 4xx or 5xx reply, so error
                // statuses also go to the catch.
                val response = conn.inputStream.bufferedReader().use {
                    it.readText()
                }

                val json = JSONObject(response)

                val token = json
                    .getJSONObject("data")
                    .getString("token")

                val prefs = getSharedPreferences("nfs_prefs", MODE_PRIVATE)

                prefs.edit()
                    .putString("app_token", token)
                    .apply()

                Log.d(TAG, "✅ appToken enregistré")

            } catch (e: Exception) {

                Log.e(TAG, "❌ Erreur récupération appToken", e)

            }
        }.start()
    }

    // ---------------------------------------------------------
    // 🔐 PERMISSIONS ANDROID (ON ASK UNIQUEMENT QUAND NÉCESSAIRE)
    // ---------------------------------------------------------
    private fun requestRuntimePermissionsIfNeeded() {
        // Collects camera, microphone and audio-settings permissions, plus legacy storage read on
        // older versions, then requests only the ones not yet granted. The answer for request code
        // 101 reaches onRequestPermissionsResult, but only code 202 is inspected there.
        val perms = mutableListOf<String>()

        perms += Manifest.permission.CAMERA
        perms += Manifest.permission.RECORD_AUDIO
        perms += Manifest.permission.MODIFY_AUDIO_SETTINGS

        // Pour fichiers (intent file chooser)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // S_V2 is API level 32, so this storage permission is requested only up to that level.
            perms += Manifest.permission.READ_EXTERNAL_STORAGE
        }

        val need = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // When everything is already granted no dialog appears, so repeated calls from the web
        // bridge cost only the checks.
        if (need.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, need.toTypedArray(), 101)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
        // this. The check runs on every page load, so the request is repeated while the permission
        // is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Code 202 matches the branch in onRequestPermissionsResult that logs the outcome.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    202
                )
            }
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. parseResult gives null for a cancelled or failed pick. Passing that
     * null still answers the WebView, which needs an answer before it opens another chooser.
     */
    private val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            val uris = WebChromeClient.FileChooserParams.parseResult(
                result.resultCode,
                result.data
            )

            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase must be initialised before FirebaseMessaging.getInstance is used further down.
        FirebaseApp.initializeApp(this)

        // Creates the "messages" channel early, so notifications posted to that channel id have a
        // channel to use.
        createNotificationChannel()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.flush()

        webView = WebView(this)
        setContentView(webView)

        intent?.getStringExtra("open_thread_id")?.let {
            Log.d(TAG, "📨 Ouverture thread depuis notif → $it")
            val url = "https://dev.messaging-site.example/messages-app/#/conversation/$it"
            webView.loadUrl(url)
        }

        // ✅ WebView cookies (tiers acceptés)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // JavaScript and DOM storage are required: the injected scripts, the back handler and the
        // localStorage write all run as page script.
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true

        // Lets media such as call audio start without a user tap in the page.
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = true
        s.allowContentAccess = true

        // The fixed suffix at the end of the agent string, together with the nfs_app cookie set
        // next, lets the server tell this app apart from a normal browser.
        s.userAgentString =
            "Mozilla/5.0 (Linux; Android 14) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/120.0.0.0 Mobile Safari/537.36 " +
                    "NFS_MESSAGES_APP"

        // Cookie marquant l'app Messages auprès du site
        cookieManager.setCookie(
            "https://dev.messaging-site.example",
            "nfs_app=messages; path=/; domain=dev.messaging-site.example"
        )
        // Flushing writes the new cookie to persistent storage straight away instead of waiting
        // for the next automatic sync.
        cookieManager.flush()

        // Fetching the token is asynchronous. On success the token is stored and an upload is
        // tried at once. If the login cookie is not there yet, a later onPageFinished retries.
        // There is no failure listener, so on failure lastFcmToken stays null.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Log.d(TAG, "🔥 FCM TOKEN (manual fetch) reçu")
                lastFcmToken = token
                trySendFcmTokenAnytime()
            }

        webView.webViewClient = object : WebViewClient() {

            // ============================================================
            // 🔓 AUTORISER LA NAVIGATION DU SITE (IMPORTANT POUR BP)
            // ============================================================
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself, and true means the app
                // handled it. A null request therefore loads normally.
                val url = request?.url?.toString() ?: return false
                // A URL without a host, such as a mailto: link, gives "". isSiteHost rejects that,
                // so such links go to the external-app branch.
                val host = Uri.parse(url).host ?: ""
                Log.d("NFS_URL_TRACE", "🌐 shouldOverrideUrlLoading → $url")
                return if (isSiteHost(host)) {
                    // ✅ Navigation interne du site
                    handleUrl(url)
                } else {
                    // 🌍 Lien externe → navigateur système
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        Log.e(TAG, "❌ Aucune app pour ouvrir $url", e)
                    }
                    // Returns true even when no app could open the link, so the WebView never
                    // loads off-site pages itself.
                    true
                }
            }

            // This can run several times per session. Each step below is either guarded (window
            // flags, tokenSent) or repeated on every load (permission check, app token fetch).
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("NFS_URL_TRACE", "✅ onPageFinished → $url")

                requestNotificationPermissionIfNeeded()
                injectConversationWatcher()
                injectProfileInterceptor()
                trySendFcmToken(url)
                trySendFcmTokenAnytime()

                fetchAndStoreAppToken()

                // The extra is stored only once a finished URL contains "/bp-messages/". Removing
                // it stops a repeat on later loads, because later calls read the same intent.
                val threadId = intent.getStringExtra("open_thread_id")
                if (threadId != null && url?.contains("/bp-messages/") == true) {
                    Log.d(TAG, "📦 Storing threadId $threadId for BM")
                    intent.removeExtra("open_thread_id") // éviter la réouverture

                    // JSONObject.quote turns the id into a quoted, escaped JavaScript string, so
                    // quotes or backslashes in it cannot break the statement.
                    webView.evaluateJavascript(
                        """
                        localStorage.setItem('nfs_open_thread', ${JSONObject.quote(threadId)});
                        """.trimIndent(),
                        null
                    )
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // ========================================================
            // 🎥 PERMISSIONS JS (Caméra / Micro)
            // ========================================================
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A request with no origin host gives "" and is denied. For site hosts, every
                // requested resource is granted as a whole.
                val host = request?.origin?.host ?: ""
                if (isSiteHost(host)) {
                    runOnUiThread { request?.grant(request.resources) }
                } else {
                    runOnUiThread { request?.deny() }
                }
            }

            // ========================================================
            // 📎 INPUT FILE (CHOIX FICHIERS ANDROID)
            // ========================================================
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                // The callback is stored before the intent is built so the launcher result can
                // answer it. Both failure paths clear it and return false, which tells the WebView
                // no chooser was shown.
                this@MainActivity.filePathCallback = filePathCallback

                // createIntent builds a picker intent from the input's own settings, such as
                // accepted types and multiple selection.
                val intent = fileChooserParams?.createIntent() ?: run {
                    this@MainActivity.filePathCallback = null
                    return false
                }

                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        // ========================================================
        // 🚀 URL DE DÉPART (PRIORITÉ EXPLICITE)
        // ========================================================
        val threadToOpen = intent.getStringExtra("open_thread_id")
        // A non-empty extra opens the conversation route inside the hash. For example, an extra
        // "42" gives a URL ending in "/messages-app/#/conversation/42". A null or empty extra
        // opens the app root.
        val startUrl =
            if (!threadToOpen.isNullOrEmpty()) {
                Log.d(TAG, "🚀 OPEN CONVERSATION FROM NOTIF → $threadToOpen")
                "https://dev.messaging-site.example/messages-app/#/conversation/$threadToOpen"
            } else {
                "https://dev.messaging-site.example/messages-app/"
            }

        webView.loadUrl(startUrl)

        webView.addJavascriptInterface(object {

            // JavascriptInterface methods run on a WebView background thread, not the main thread,
            // so the work is posted with runOnUiThread.
            @JavascriptInterface
            fun openProfile(url: String) {
                runOnUiThread {
                    Log.d(TAG, "👤 JS PROFILE → MAIN APP: $url")
                    openMainApp(url)
                }
            }

            @JavascriptInterface
            fun requestCallPermission(type: String) {
                runOnUiThread {
                    Log.d(TAG, "📞 JS permission demandée : $type")
                    requestRuntimePermissionsIfNeeded()
                }
            }

        }, "NFSBridge")


        // ✅ Back system = identique à la web (vers l’accueil)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // If the page hash is a conversation, the script resets it to '#/' and the back
                // press is used up. Otherwise the callback disables itself and dispatches back
                // again, so the default back behaviour runs.
                override fun handleOnBackPressed() {
                    webView.evaluateJavascript(
                        """
                        (function() {
                            if (location.hash && location.hash.includes('/conversation/')) {
                                console.log('🔙 ANDROID BACK → CLOSE CONVERSATION');
                                location.hash = '#/';
                                return 'handled';
                            }
                            return 'exit';
                        })();
                        """
                    ) { res ->
                        if (res == "\"exit\"") {
                            isEnabled = false
                            runOnUiThread {
                                onBackPressedDispatcher.onBackPressed()
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Matches the bare domain or any subdomain. The leading dot in the suffix keeps a host that
     * only ends in the same letters, without a dot, from matching.
     */
    private fun isSiteHost(host: String) =
        host == "messaging-site.example" || host.endsWith(".messaging-site.example")

    // ============================================================
    // 🧭 ROUTEUR UNIQUE (SOURCE DE VÉRITÉ)
    // ============================================================
    private fun handleUrl(url: String): Boolean {

        // Returns the shouldOverrideUrlLoading answer: false lets the WebView load the URL, true
        // consumes it. The rules run in order and the first match wins. For example, a profile URL
        // under "/membres/" loads normally before inMessages is set, but opens the other app
        // afterwards.
        Log.d(TAG, "handleUrl → $url | inMessages=$inMessages")
        Log.d("NFS_URL_TRACE", "🧠 handleUrl() → $url")

        // A URL ending exactly in "/bp-messages/#" is not counted as messages, so it falls through
        // to the blocking rule below.
        val isMessages = url.contains("/bp-messages/") && !url.endsWith("/bp-messages/#")
        val isProfile = url.contains("/membres/") && !url.contains("/bp-messages/")

        if (url.contains("/bp-messages/#/conversation/")) {
            // Everything after the marker becomes the thread id, including any later path or query
            // text.
            val threadId = url.substringAfter("/bp-messages/#/conversation/")
            AppState.currentThreadId = threadId
            Log.d(TAG, "🧵 CURRENT THREAD SET = $threadId")
            inMessages = true
            return false
        }

        // Entrée dans BuddyPress Messages (PRIORITÉ ABSOLUE)
        if (isMessages) {
            inMessages = true
            return false
        }

        // Profil ALORS qu’on est en messages → MAIN APP
        if (inMessages && isProfile) {
            Log.d(TAG, "👤 PROFILE → MAIN APP : $url")
            openMainApp(url)
            return true
        }

        // Fermeture vide BuddyPress → bloquer (pas un vrai back)
        if (inMessages && url.endsWith("/bp-messages/#")) {
            Log.d(TAG, "🚫 BLOCK MODAL CLOSE")
            return true
        }

        // Navigation interne Messages → autorisée
        if (inMessages && url.contains("/bp-messages/#/")) {
            return false
        }

        // NORMAL (non messages) → laisser faire WP / autres apps
        if (!inMessages) return false

        // Hors conversation → on oublie le thread courant
        if (inMessages && !url.contains("/conversation/")) {
            // Reached only while inMessages and when no earlier rule matched. A URL without
            // "/conversation/" clears the stored thread.
            if (AppState.currentThreadId != null) {
                Log.d(TAG, "🧵 CURRENT THREAD CLEARED")
            }
            AppState.currentThreadId = null
        }

        // Sortie des messages → ouverture externe
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // Any site URL still left here is outside the messages routes and is handed to another app
        // with ACTION_VIEW.
        return true
    }

    // ============================================================
    // 🔗 OUVERTURE MAIN APP (DEEP LINK OBLIGATOIRE)
    // ============================================================
    private fun openMainApp(url: String) {
        try {
            // Uri.encode escapes the whole page URL, so its '?', '#' and '&' cannot split the
            // intent URI. parseUri then yields an nfs-scheme intent pinned to the fixed package.
            // Any exception, including no matching app being installed, falls back to the store
            // listing.
            val encodedUrl = Uri.encode(url)
            val intentUri =
                "intent://open?url=$encodedUrl#Intent;" +
                        "scheme=nfs;" +
                        "package=fr.lanbenex.app;" +
                        "end;"
            val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
            // NEW_TASK and CLEAR_TOP make the other app open in its own task and bring an existing
            // instance of the target to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } catch (e: Exception) {
            // fallback PlayStore
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=fr.lanbenex.app")
                )
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults, as when the dialog is dismissed, is logged as a refusal.
        if (requestCode == 202) {
            if (
                grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "🔔 Notifications autorisées")
            } else {
                Log.d(TAG, "🔕 Notifications refusées")
            }
        }
    }

    // ============================================================
    // 🔑 FCM → WP (ZERO-LOGIN) — AVEC SESSION CONFIRM
    // ============================================================
    private fun trySendFcmToken(url: String?) {

        // Déjà envoyé
        if (tokenSent) return

        // WebView pas prête
        if (url == null) return

        // The checks run in order: not already sent, a finished URL, a path that is not the login
        // page and is under /messages-app, cookies containing wordpress_logged_in, and a non-empty
        // token. For example, a page path ending in wp-login.php stops at the login check.
        val uri = Uri.parse(url)
        val path = uri.path ?: return

        // ❌ login / redirection
        if (path.contains("wp-login.php")) return

        // ❌ pas dans l’app
        if (!path.startsWith("/messages-app")) return

        val cookies = CookieManager.getInstance()
            .getCookie("https://dev.messaging-site.example")

        if (cookies == null) return

        // 🔐 session WordPress obligatoire
        if (!cookies.contains("wordpress_logged_in")) {
            Log.d(TAG, "⏳ Session WP pas encore active → on attend")
            return
        }

        // 🔥 TOKEN FCM OBLIGATOIRE
        val t = lastFcmToken
        if (t.isNullOrEmpty()) {
            Log.d(TAG, "⚠️ Token FCM pas encore dispo")
            return
        }

        // 🔐 SESSION GARANTIE → envoi UNIQUE
        tokenSent = true
        Log.d(TAG, "📤 Envoi du token FCM à WP (SESSION CONFIRMÉE)")
        sendTokenToWordPress(t)
    }

    /**
     * Does the same session and token checks without needing a page URL, so the Firebase success
     * listener can send before any page has finished loading.
     */
    private fun trySendFcmTokenAnytime() {
        if (tokenSent) return

        val cookies = CookieManager.getInstance()
            .getCookie("https://dev.messaging-site.example")

        if (cookies == null) return
        if (!cookies.contains("wordpress_logged_in")) {
            Log.d(TAG, "⏳ Pas encore connecté WP")
            return
        }

        val token = lastFcmToken ?: return

        // The flag is set before the background thread starts, so a second caller in between does
        // not send twice.
        tokenSent = true
        Log.d(TAG, "📤 Envoi token FCM (login détecté)")
        sendTokenToWordPress(token)
    }


    /**
     * Posts action nfs_register_fcm_messages with the token, attaching the current cookies when
     * present so the server can link the token to the logged-in session.
     */
    private fun sendTokenToWordPress(token: String) {
        val url = URL("https://dev.messaging-site.example/wp-admin/admin-ajax.php")

        Thread {
            try {
                val cookies = CookieManager.getInstance()
                    .getCookie("https://dev.messaging-site.example")

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                if (!cookies.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookies)
                }

                // The token is URL-encoded so any reserved characters stay inside the form value.
                val body =
                    "action=nfs_register_fcm_messages&token=" +
                            URLEncoder.encode(token, "UTF-8")

                conn.outputStream.use { it.write(body.toByteArray()) }

                val res = conn.inputStream.bufferedReader().use { it.readText() }
                Log.d(TAG, "✅ Token FCM enregistré : $res")

            } catch (e: Exception) {
                Log.e(TAG, "❌ Erreur envoi token FCM", e)
                // Resetting the flag lets the next onPageFinished or token callback try the upload
                // again.
                tokenSent = false
            }
        }.start()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating an existing id again leaves the
        // channel's importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "messages",
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Notifications des messages privés"

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }


    override fun onResume() {
        super.onResume()
        // AppState.appVisible is true only between onResume and onPause, so other code reading it
        // can tell whether this screen is in the foreground.
        AppState.appVisible = true
    }

    override fun onPause() {
        super.onPause()
        AppState.appVisible = false
    }

    private fun injectProfileInterceptor() {
        // Adds a capture-phase click listener, so it runs before the page's own handlers. From the
        // clicked element up to body, it looks for an href, data-href or href attribute containing
        // '/membres/' but not '/bp-messages/'. The first match cancels the click and goes to
        // openProfile. A relative href attribute is passed on unchanged.
        webView.evaluateJavascript("""
(function () {

    if (window.__NFS_PROFILE_INTERCEPTOR__) return;
    window.__NFS_PROFILE_INTERCEPTOR__ = true;

    function extractProfileUrl(el) {
        if (!el) return null;

        if (el.href && el.href.includes('/membres/')) {
            return el.href;
        }

        if (el.dataset && el.dataset.href && el.dataset.href.includes('/membres/')) {
            return el.dataset.href;
        }

        if (el.getAttribute) {
            const href = el.getAttribute('href');
            if (href && href.includes('/membres/')) {
                return href;
            }
        }

        return null;
    }

    document.addEventListener('click', function (e) {
        let el = e.target;

        while (el && el !== document.body) {

            const profileUrl = extractProfileUrl(el);

            if (
                profileUrl &&
                !profileUrl.includes('/bp-messages/')
            ) {
                e.preventDefault();
                e.stopPropagation();

                console.log('👤 Profile intercepted → MAIN APP', profileUrl);
                window.NFSBridge.openProfile(profileUrl);
                return false;
            }

            el = el.parentElement;
        }
    }, true);

})();
        """, null)
    }

}
