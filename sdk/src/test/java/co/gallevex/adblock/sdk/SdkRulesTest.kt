/*
 * Checks parts of the SDK below the AdBlockVpn facade, each test with a running AndroidHost. It
 * covers the proxy factory's port choice and forwarding, the network-rule options in
 * SdkVpnRules.shouldBlock, and how the history provider handles bad input. It also covers the
 * defaults of the stored VPN options, UIDFinder's lookup of socket owners through /proc, and an
 * ExceptionContainer parcel round trip. Sockets, servers and the proxy go into closeables, which
 * tearDown closes in reverse order, ignoring failures, before it stops the host.
 */
package co.gallevex.adblock.sdk

import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import co.gallevex.adblock.example.AndroidHost
import co.gallevex.adblock.sdk.analytics.ProxyAnalyticsHistoryFactory
import co.gallevex.adblock.sdk.args.VpnServiceOptions
import co.gallevex.adblock.sdk.args.VpnServiceOptionsReader
import co.gallevex.adblock.sdk.cert.MITMAuthority
import co.gallevex.adblock.sdk.proxy.SdkProxyServerFactory
import co.gallevex.adblock.sdk.proxy.UIDFinder
import co.gallevex.adblock.sdk.rules.SdkVpnRules
import com.google.gson.Gson
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    /**
     * The host is started per test instance, so each test gets fresh SDK state.
     */
    private val host = AndroidHost().start()
    private val app = host.app
    private val closeables = mutableListOf<AutoCloseable>()

    @After
    fun tearDown() {
        // Reverse order closes the most recently opened things first, such as an accepted socket
        // before its server, and runCatching keeps one failing close from skipping the rest.
        closeables.reversed().forEach { runCatching { it.close() } }
        host.stop()
    }

    /**
     * Builds a new finder on each call, from the host app's ConnectivityManager and package
     * manager.
     */
    private fun uidFinder() =
        UIDFinder(app.getSystemService(ConnectivityManager::class.java)!!, app.packageManager)

    @Test
    fun proxyMovesToTheNextPortWhen8080IsTaken() {
        // Takes port 8080 if it is free; if another process already holds it, runCatching gives
        // null, and either way the proxy cannot use 8080.
        runCatching { ServerSocket(8080) }.getOrNull()?.let { closeables += it }
        val site = ListServer(mutableMapOf("/a" to "ok")).also { closeables += it }
        // MITMAuthority.init runs before MITMAuthority.create is called, the order this test
        // keeps.
        MITMAuthority.init(app)
        val proxy = SdkProxyServerFactory(uidFinder(), SdkVpnRules(), ProxyAnalyticsHistoryFactory(app))
            .start(MITMAuthority.create(app, ""), emptyList(), false).getOrThrow()
        // Wrapped as an AutoCloseable, so tearDown stops the proxy like any other closeable.
        closeables += AutoCloseable { proxy.stop() }

        // With 8080 taken, the proxy must bind within 8081..8180.
        assertTrue(proxy.port in 8081..8180)
        val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.port))).build()
        client.newCall(Request.Builder().url(site.url("/a")).build()).execute().use {
            assertEquals(200, it.code)
            // The Via header shows that the reply passed through the proxy.
            assertTrue(it.header("Via") != null)
            assertEquals("ok", it.body.string())
        }
    }

    @Test
    fun networkRuleOptionsFollowTheRefererTheTypeAndTheCase() {
        // The asserts below refer to these twelve rules by index, 0 to 11; each $ is escaped so
        // that Kotlin does not read it as a template.
        val rules = listOf(
            "||cdn.example^\$third-party", "||own.example^\$~third-party", "||w.example^\$domain=a.example|~b.a.example",
            "||nw.example^\$domain=~b.example", "||x.example/*.js\$script", "||x.example/*.js\$~script,other",
            "||p.example^\$popup", "||c.example^\$csp=script-src 'none'", "||m.example/Ad\$match-case",
            "||d.example^", "@@||d.example^\$document", "@@||d.example/ok\$~image",
        )
        val file = File(app.cacheDir, "options.txt").apply { writeText(rules.joinToString("\n")) }
        val vpnRules = SdkVpnRules().apply { loadRules(listOf(FilterContent("options", file.path, true))) }
        // Pairs the block decision with the matched rules followed by the exceptions; the !! fails
        // the test if shouldBlock gives null.
        fun check(url: String, referer: String = "") = vpnRules.shouldBlock(url, referer)!!.let { it.shouldBlock to it.rules + it.exception }

        // third-party: the referer's host against the URL's, either way round; no referer is first-party.
        assertEquals(false to emptyList<String>(), check("https://cdn.example/a.js", "https://www.cdn.example/page"))
        // With no referer the request is first-party, so the third-party rule stays off, just as
        // for a referer under the same host above.
        assertEquals(false to emptyList<String>(), check("https://img.cdn.example/a.js"))
        // A referer on an unrelated host makes the request third-party, so rule 0 applies.
        assertEquals(true to listOf(rules[0]), check("https://cdn.example/a.js", "https://site.example/"))
        assertEquals(true to listOf(rules[1]), check("https://own.example/a.js"))
        // ~third-party works the other way round: it blocks with no referer and does not block
        // with a foreign one.
        assertEquals(false to emptyList<String>(), check("https://own.example/a.js", "https://site.example/"))
        // domain=: included domains need a referer on them, excluded ones only keep the rule off theirs.
        assertEquals(true to listOf(rules[2]), check("https://w.example/t", "https://sub.a.example/"))
        // ~b.a.example excludes b.a.example even though it lies under the included a.example.
        assertEquals(false to emptyList<String>(), check("https://w.example/t", "https://b.a.example/"))
        assertEquals(false to emptyList<String>(), check("https://w.example/t", "https://c.example/"))
        // A rule that lists included domains needs a referer on one of them, so no referer means
        // no match.
        assertEquals(false to emptyList<String>(), check("https://w.example/t"))
        // When a rule lists only an excluded domain, a request with no referer matches.
        assertEquals(true to listOf(rules[3]), check("https://nw.example/t"))
        assertEquals(false to emptyList<String>(), check("https://nw.example/t", "https://b.example/"))
        // Types: shouldBlock asks for "other".
        assertEquals(true to listOf(rules[5]), check("https://x.example/lib.js"))
        // Options not honoured leave the rule out, exceptions included.
        assertEquals(false to emptyList<String>(), check("https://p.example/"))
        assertEquals(false to emptyList<String>(), check("https://c.example/"))
        // Plain rule 9 blocks, and the $document exception in rule 10 is not honoured, so it does
        // not undo the block.
        assertEquals(true to listOf(rules[9]), check("https://d.example/"))
        // Rule 11's ~image exception matches /ok, so the result is false, with rules 9 and 11 both
        // reported.
        assertEquals(false to listOf(rules[9], rules[11]), check("https://d.example/ok"))
        // match-case
        assertEquals(true to listOf(rules[8]), check("https://m.example/Ad.js"))
        // match-case makes the pattern case sensitive, so the lowercase ad does not match.
        assertEquals(false to emptyList<String>(), check("https://m.example/ad.js"))
    }

    @Test
    fun historyProviderIgnoresUnknownPathsAndIncompleteInserts() {
        val authority = "content://${app.packageName}.adblock.sdk.vpn"
        val resolver = app.contentResolver
        fun historyCount() = resolver.query(Uri.parse("$authority/history"), null, null, null, null)!!.use { it.count }

        // An unknown path under the authority gives null rather than an empty cursor.
        assertNull(resolver.query(Uri.parse("$authority/other"), null, null, null, null))
        // One insert has a url but no id argument, and the next has an id but no extras; neither
        // may add a row.
        resolver.call(Uri.parse(authority), "insertHistory", null, Bundle().apply { putString("url", "u") })
        resolver.call(Uri.parse(authority), "insertHistory", "id0", null)
        assertEquals(0, historyCount())

        // The call's argument becomes the uuid column and the url extra becomes the url column.
        resolver.call(Uri.parse(authority), "insertHistory", "id1", Bundle().apply { putString("url", "http://a/") })
        resolver.query(Uri.parse("$authority/history"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("id1", it.getString(it.getColumnIndexOrThrow("uuid")))
            assertEquals("http://a/", it.getString(it.getColumnIndexOrThrow("url")))
        }
    }

    @Test
    fun vpnOptionsDefaultWhenNothingIsStored() = runBlocking {
        val options = VpnServiceOptionsReader(Gson(), SdkPrefs(app)).readOptions()
        // With nothing stored, metered defaults to true, trackHistory to false and appsList to
        // null.
        assertEquals(VpnServiceOptions(mitmApps = emptyList(), metered = true, trackHistory = false, appsList = null), options)
    }

    @Test
    fun uidFinderFindsTheOwnerOfLoopbackConnections() {
        // The expected uid is this process's real uid, the first number on the Uid: line of
        // /proc/self/status.
        val uid = File("/proc/self/status").readLines().first { it.startsWith("Uid:") }.split(Regex("\\s+"))[1].toInt()
        val lo = InetAddress.getByName("127.0.0.1")
        // Asks the /proc-based lookup for the owner of a loopback connection, given the client
        // port first and the server port second.
        fun owner(client: Int, server: Int) = uidFinder().findUidPreAndroidQ("127.0.0.1", client, "127.0.0.1", server)

        // An IPv4-only socket is listed in /proc/net/tcp.
        val server4 = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(InetSocketAddress(lo, 0)).also { closeables += it }
        val client4 = SocketChannel.open(StandardProtocolFamily.INET).also { closeables += it }
        client4.connect(server4.localAddress)
        // accept completes the connection on the server side, and the accepted channel is kept so
        // that tearDown closes it.
        closeables += server4.accept()
        val port4 = (server4.localAddress as InetSocketAddress).port
        // The client's ephemeral port together with the server port identifies the connection, so
        // the lookup finds this process's uid.
        assertEquals(uid, owner((client4.localAddress as InetSocketAddress).port, port4))
        // No connection has the server port at both ends, so the lookup gives -1.
        assertEquals(-1, owner(port4, port4))

        // A dual-stack socket, the default of Java and of Android apps, is listed in /proc/net/tcp6
        // as ::ffff:127.0.0.1.
        val server6 = ServerSocket(0, 1, lo).also { closeables += it }
        val client6 = Socket(lo, server6.localPort).also { closeables += it }
        closeables += server6.accept()
        // The same lookup must also find the uid for a connection listed only in the IPv6 table.
        assertEquals(uid, owner(client6.localPort, server6.localPort))
    }

    @Test
    fun exceptionContainerKeepsTheMessageAcrossAParcel() {
        val parcel = Parcel.obtain()
        try {
            // writeParcelable / readParcelable go through writeToParcel and CREATOR, as a binder does.
            parcel.writeParcelable(ExceptionContainer(AdBlockException.cast(IllegalStateException("x"))), 0)
            // Rewinds the parcel so that reading starts at the written object.
            parcel.setDataPosition(0)
            val type = ExceptionContainer::class.java
            val read = parcel.readParcelable(type.classLoader, type)!!.exception()
            assertEquals("x", read.message)
            // Both the message and the cause's type survive the round trip.
            assertTrue(read.cause is IllegalStateException)
        } finally {
            // Recycling in finally returns the parcel even when an assertion fails.
            parcel.recycle()
        }
    }
}
