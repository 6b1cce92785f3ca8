/*
 * Drives the SDK once under Robolectric, with AndroidHost standing in for Android and a local HTTP
 * server as a target that no rule blocks. Analytics events are copied into a shared flow, so each
 * filter step can wait for DownloadState.Idle before the next begins. The VPN is then started and
 * URLs are checked, both directly and through its proxy. Teardown stops the collector, the server
 * and the host in turn.
 */
package co.gallevex.adblock.example

import co.gallevex.adblock.sdk.AdBlockEvent
import co.gallevex.adblock.sdk.AdBlockExtension
import co.gallevex.adblock.sdk.AdBlockVpn
import co.gallevex.adblock.sdk.RulesConfig
import co.gallevex.adblock.sdk.RulesSourceEntry
import co.gallevex.adblock.sdk.VpnSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A short session through the SDK's public API, as a host app would run it, printing what comes
 * back. Run it with the list host stand-in serving stubs/lists (README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    @Test
    fun run() = runBlocking {
        val host = AndroidHost().start()
        // Port 0 lets the system pick a free port, which is read back later through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = "hello from the local server".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val vpn = AdBlockVpn.get()
        // With no replay, an event emitted while no first {} is waiting is lost. The buffer keeps
        // the collector from suspending on a slow waiter.
        val events = MutableSharedFlow<AdBlockEvent>(extraBufferCapacity = 64)
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { vpn.getAnalytics().listenEvents().collect { println("event: $it"); events.emit(it) } }
        // Gives the collector time to subscribe before the first event can be emitted.
        delay(500)

        println("apply: easylist from the list host and one manual rule")
        vpn.filtersApply(RulesConfig(listOf(RulesSourceEntry("easylist", true)), listOf(RulesSourceEntry("||manual.example.com^", true))))
        // withTimeout throws if no Idle arrives within 20 s, which ends the test.
        withTimeout(20_000) { events.first { it is AdBlockEvent.DownloadState.Idle } }
        println("preload (forced)")
        vpn.filtersPreload(true)
        withTimeout(20_000) { events.first { it is AdBlockEvent.DownloadState.Idle } }

        println("start: ${vpn.start(VpnSettings())}, state: ${vpn.getState()}")
        println("checkUrl blocked: ${vpn.checkUrl("http://ads.example.com/banner.js")}")
        println("checkUrl allowed: ${vpn.checkUrl("http://127.0.0.1:${server.address.port}/")}")

        // Finds the proxy's port by probing 8080 to 8180 and taking the first one whose reply
        // carries a Via header. first throws when none does.
        val proxy = (8080..8180).first { port ->
            runCatching { get(port, "http://127.0.0.1:${server.address.port}/").header("Via") != null }.getOrDefault(false)
        }
        get(proxy, "http://127.0.0.1:${server.address.port}/hello").use { println("through the proxy on $proxy: ${it.code} ${it.body.string()}") }
        get(proxy, "http://ads.example.com/banner.js").use { println("through the proxy, blocked: ${it.code} ${it.body.string()}") }
        delay(500)

        println("stop: ${vpn.stop()}, state: ${vpn.getState()}")
        AdBlockExtension.get().getBrowsers().forEach { println("browser: ${it.type} ${it.packageName} available=${it.available}") }

        scope.cancel()
        server.stop(0)
        host.stop()
    }

    private fun get(proxyPort: Int, url: String) = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort)))
        .build()
        .newCall(Request.Builder().url(url).build())
        .execute()
}
