// Stand-in for the site's WordPress admin-ajax.php (https://dev.messaging-site.example/wp-admin/admin-ajax.php),
// for the two actions that the app posts. It serves HTTPS on this machine: the test JVM resolves the site's name
// here (stubs/hosts) and trusts the key that android.sh makes (target/site.p12), both set in pom.xml.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object WordPressStub {
    /** The app token issued to each user. */
    val appTokens = ConcurrentHashMap<String, String>()
    /** The FCM tokens that each user registered, in order. */
    val fcmTokens = ConcurrentHashMap<String, MutableList<String>>()
    private var server: HttpsServer? = null

    fun start() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        ssl.createSSLEngine() // sets up the JDK's TLS classes now: once Robolectric puts Conscrypt first, they fail to
        server = HttpsServer.create(InetSocketAddress("dev.messaging-site.example", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/wp-admin/admin-ajax.php", ::answer)
            start()
        }
    }

    fun stop() = server?.stop(0)

    private fun answer(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // WordPress's session cookie: wordpress_logged_in_<hash>=<user>|<expiry>|<token>|<hmac>
        val user = Regex("wordpress_logged_in_[^=]*=([^|;%]+)").find(exchange.requestHeaders.getFirst("Cookie") ?: "")?.groupValues?.get(1)
        val body = when {
            user == null -> """{"success":false}"""
            form["action"] == "nfs_get_app_token" ->
                """{"success":true,"data":{"token":"${appTokens.getOrPut(user) { UUID.randomUUID().toString() }}"}}"""
            form["action"] == "nfs_register_fcm_messages" && form["token"] != null -> {
                fcmTokens.getOrPut(user) { CopyOnWriteArrayList() }.add(form.getValue("token"))
                """{"success":true}"""
            }
            else -> """{"success":false}"""
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
