/*
 * Drives the VPN side of the SDK end to end under Robolectric, mostly through AdBlockVpn.get(),
 * with the raw binder used in two tests. Each test starts its own AndroidHost and checks states,
 * rule matching, the local HTTP proxy, traffic counting, the history provider or the CA
 * certificate files. Flows are watched with Recorder instances, which tearDown closes along with
 * the rule-list server. Tests that need rules call applyRules first, so that filtersApply has
 * finished downloading before the VPN starts. tearDown stops a VPN that is not idle before it
 * stops the host.
 */
package co.gallevex.adblock.sdk

import android.content.Intent
import android.net.Uri
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import androidx.core.os.bundleOf
import co.gallevex.adblock.example.AndroidHost
import co.gallevex.adblock.sdk.AdBlockVpnState.IDLE
import co.gallevex.adblock.sdk.AdBlockVpnState.STARTED
import co.gallevex.adblock.sdk.AdBlockVpnState.STARTING
import co.gallevex.adblock.sdk.AdBlockVpnState.STOPPING
import co.gallevex.adblock.sdk.args.AppsListOptions
import co.gallevex.adblock.sdk.args.VpnServiceOptions
import co.gallevex.adblock.sdk.args.VpnServiceOptionsReader
import co.gallevex.adblock.sdk.rules.CheckResult
import co.gallevex.adblock.sdk.rules.SdkVpnRules
import co.gallevex.adblock.stubs.ShadowVpnServiceBuilder
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The VPN's jobs through AdBlockVpn.get(), with AndroidHost doing the host's part.
 */
@RunWith(RobolectricTestRunner::class)
class AdBlockVpnTest {
    /**
     * Each test assigns this rather than the constructor, because
     * startCreatesTheSdkAndBindsTheService must look at the singletons before any host exists.
     */
    private lateinit var host: AndroidHost
    /**
     * Holds the recorders registered through record, and tearDown closes each one, cancelling its
     * collecting scope.
     */
    private val closing = mutableListOf<AutoCloseable>()
    /**
     * This is a getter, so every use calls AdBlockVpn.get() again and reaches the instance of the
     * current host.
     */
    private val vpn get() = AdBlockVpn.get()

    /**
     * The .invalid domain never resolves, so a 403 for it can only come from this rule in the
     * proxy.
     */
    private val blockRule = "||ads.tb-vpn.invalid^"
    /**
     * This exception unblocks URLs under /allowed on the blocked host, so checkUrl can be seen
     * reporting exceptions.
     */
    private val exceptionRule = "@@||ads.tb-vpn.invalid/allowed"
    private val blockedUrl = "http://ads.tb-vpn.invalid/banner.js"
    /**
     * /list.txt is the rule list, and /page is a plain page fetched through the proxy to show that
     * unmatched requests pass.
     */
    private val lists = ListServer(mutableMapOf("/list.txt" to "$blockRule\n$exceptionRule\n", "/page" to "hello"))
    private val listId = lists.url("/list.txt")

    @After
    fun tearDown() = test {
        // Resets the flag so that a test which set failNext but never reached establish cannot
        // make the next test's start fail.
        ShadowVpnServiceBuilder.failNext = false
        // The VPN is stopped whenever the state is not IDLE, and a failed getState also counts as
        // not idle.
        if (vpn.getState().getOrNull() != IDLE) vpn.stop()
        closing.forEach { it.close() }
        lists.close()
        host.stop()
    }

    /**
     * Every test and tearDown run under runBlocking with a 90-second cap, so a hung wait fails the
     * test instead of blocking the run.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(90_000, block) }

    private fun <T> record(recorder: Recorder<T>) = recorder.also { closing += it }

    /** Applies the test list as a direct-URL source and waits until it is loaded. */
    private suspend fun applyRules() {
        // The recorder is created before filtersApply, so the Idle event that ends the download
        // cannot be missed.
        val events = record(Recorder(vpn.getAnalytics().listenEvents()))
        vpn.filtersApply(RulesConfig(listOf(RulesSourceEntry(listId, true)), emptyList()))
        // Waits for the first Idle download event and requires its error to be null, so a failed
        // download fails the test here.
        assertEquals(null, (events.await { it is AdBlockEvent.DownloadState.Idle } as AdBlockEvent.DownloadState.Idle).error)
    }

    private fun get(port: Int, url: String): Response = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        .connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        .build().newCall(Request.Builder().url(url).build()).execute()

    /**
     * The proxy ports (of 8080..8180) that block the test's own rule: other runs' proxies may hold
     * ports in the range too, but only ours knows this rule.
     */
    private fun blockingPorts() = (8080..8180).filter { port ->
        runCatching { get(port, blockedUrl).use { it.code == 403 && it.header("Blocked") == "1" } }.getOrDefault(false)
    }

    /**
     * Returns the url column of every row from the history provider, in cursor order; the !! fails
     * the test if the query gives null.
     */
    private fun historyUrls(): List<String> =
        host.app.contentResolver.query(Uri.parse("content://${host.app.packageName}.adblock.sdk.vpn/history"), null, null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("url")) } }

    @Test
    fun startCreatesTheSdkAndBindsTheService() = test {
        // Looks up both singletons before any host exists; runCatching turns a throwing get() into
        // null, so the pair holds either leftovers from earlier tests or nulls.
        val before = runCatching { AdBlockVpn.get() }.getOrNull() to runCatching { AdBlockExtension.get() }.getOrNull()
        host = AndroidHost().start()
        // A new host must create new instances rather than reuse the earlier ones.
        assertNotSame(before.first, AdBlockVpn.get())
        assertNotSame(before.second, AdBlockExtension.get())
        assertEquals(IDLE, vpn.getState().getOrThrow())
    }

    @Test
    fun startAndStopGoThroughTheStatesAndStoreTheOptions() = test {
        host = AndroidHost().start()
        val states = record(Recorder(vpn.listenStateChanges()))
        // Each setting becomes one field of the stored options: mitmApps as given, metered false,
        // the track-history extra true, and Bypassed becomes the AppsListOptions with 0 expected
        // below.
        val settings = VpnSettings(
            mitmApps = listOf("com.example.browser"),
            metered = false,
            extras = bundleOf(AdBlockVpn.EXTRA_SETTINGS_TRACK_HISTORY to true),
            appsList = AppsList.Bypassed(listOf("com.example.bank")),
        )
        vpn.start(settings).getOrThrow()
        assertEquals(STARTED, vpn.getState().getOrThrow())
        // A fresh reader on SdkPrefs reads the options back, so this checks what start persisted
        // rather than an in-memory copy.
        assertEquals(
            VpnServiceOptions(listOf("com.example.browser"), false, true, AppsListOptions(listOf("com.example.bank"), 0)),
            VpnServiceOptionsReader(Gson(), SdkPrefs(host.app)).readOptions(),
        )
        vpn.stop().getOrThrow()
        // The IDLE state can reach the listener after stop returns, so the full order is checked
        // only once IDLE has arrived.
        states.await { it == IDLE }
        assertEquals(listOf(STARTING, STARTED, STOPPING, IDLE), states.items)
    }

    @Test
    fun stateBroadcastSkipsAThrowingListenerAndHoldsOffAStopFromAnotherThread() = test {
        host = AndroidHost().start()
        // Talks to the binder directly as a second client, so the test can register a listener
        // that throws.
        val service = IVpnControlService.Stub.asInterface(host.binder)
        val stopError = CompletableDeferred<Throwable?>()
        // Serves as the callback for the nested stop; only whether service.stop itself throws
        // matters.
        val ignored = object : IRemoteCompletableCallback.Stub() {
            override fun onComplete() {}
            override fun onError(ec: ExceptionContainer?) {}
        }
        service.startListenState(object : IRemoteVpnStateListener.Stub() {
            override fun onStateChanged(state: AdBlockVpnState?) {
                // Another client stops the VPN while this broadcast is still running.
                if (state == STARTED) thread { stopError.complete(runCatching { service.stop(ignored) }.exceptionOrNull()) }.join(500)
                // What a dead client's listener throws.
                throw DeadObjectException()
            }
        })
        val states = record(Recorder(vpn.listenStateChanges()))
        vpn.start().getOrThrow()
        // A null result means the stop from the other thread did not throw while the broadcast was
        // still running; join(500) bounds how long the listener waits for it.
        assertEquals(null, stopError.await())
        states.await { it == IDLE }
        // The throwing listener did not stop delivery to the Recorder's listener, since all four
        // states still arrive in order.
        assertEquals(listOf(STARTING, STARTED, STOPPING, IDLE), states.items)
    }

    @Test
    fun checkUrlReportsRulesExceptionsAndListIds() = test {
        host = AndroidHost().start()
        applyRules()
        vpn.start().getOrThrow()
        // The fields are the block decision, the matched rules, the matched exceptions and the
        // list ids; a list's id is the URL it was applied under.
        assertEquals(CheckResult(true, listOf(blockRule), emptyList(), listOf(listId)), vpn.checkUrl(blockedUrl))
        assertEquals(
            CheckResult(false, listOf(blockRule), listOf(exceptionRule), listOf(listId)),
            vpn.checkUrl("http://ads.tb-vpn.invalid/allowed.js"),
        )
        // A URL that no rule touches gives false with three empty lists, not a null result.
        assertEquals(CheckResult(false, emptyList(), emptyList(), emptyList()), vpn.checkUrl("http://example.org/"))
        vpn.stop().getOrThrow()
    }

    @Test
    fun proxyBlocksMatchedRequestsAndPassesOthers() = test {
        host = AndroidHost().start()
        applyRules()
        val events = record(Recorder(vpn.getAnalytics().listenEvents()))
        vpn.start().getOrThrow()
        // single() fails on zero or several ports, so exactly one proxy that knows this rule must
        // be listening.
        val port = blockingPorts().single()
        get(port, blockedUrl).use {
            assertEquals(403, it.code)
            assertEquals("/* Blocked */", it.body.string())
        }
        // A block also emits a UrlBlocked event that carries the URL, the matched rule and the
        // list id.
        val blocked = events.await { it is AdBlockEvent.UrlBlocked } as AdBlockEvent.UrlBlocked
        assertEquals(listOf(blockedUrl, listOf(blockRule), listOf(listId)), listOf(blocked.url, blocked.rules, blocked.ids))
        get(port, lists.url("/page")).use {
            assertEquals(200, it.code)
            assertEquals("hello", it.body.string())
        }
        // The unblocked request really reached ListServer through the proxy.
        assertTrue(lists.hits.contains("/page"))
        // History is kept only when the settings ask for it.
        assertEquals(emptyList<String>(), historyUrls())
        vpn.stop().getOrThrow()
    }

    @Test
    fun bytesWrittenToTheTunAreCountedAsTraffic() = test {
        host = AndroidHost().start()
        val traffic = record(Recorder(vpn.getAnalytics().listenTotalTraffic()))
        vpn.start().getOrThrow()
        // Writing 123 zero bytes into the tun's write end must show up as an rx total of exactly
        // 123.
        FileOutputStream(ShadowVpnServiceBuilder.tunWriter!!.fileDescriptor).write(ByteArray(123))
        traffic.await { it.rx == 123L }
        vpn.stop().getOrThrow()
    }

    @Test
    fun trackedRequestsAppearInTheHistoryUntilCleared() = test {
        host = AndroidHost().start()
        applyRules()
        vpn.start(VpnSettings(extras = bundleOf(AdBlockVpn.EXTRA_SETTINGS_TRACK_HISTORY to true))).getOrThrow()
        get(blockingPorts().single(), lists.url("/page")).close()
        val end = System.currentTimeMillis() + 5_000
        // History rows arrive asynchronously, so this polls every 50 ms for up to 5 seconds before
        // asserting.
        while (lists.url("/page") !in historyUrls() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(historyUrls().toString(), lists.url("/page") in historyUrls())
        // clearHistory is a call method on the base authority, not a path under /history.
        host.app.contentResolver.call(Uri.parse("content://${host.app.packageName}.adblock.sdk.vpn"), "clearHistory", null, null)
        assertEquals(emptyList<String>(), historyUrls())
        vpn.stop().getOrThrow()
    }

    @Test
    fun certificateIsGeneratedOnceAndExtractedToAUri() = test {
        host = AndroidHost().start()
        val certs = File(host.app.filesDir, "certs")
        // Maps each .p12 and .pem file in filesDir/certs to its modification time and content
        // hash, so a regenerated certificate changes the map.
        fun files() = certs.listFiles()!!.filter { it.extension in setOf("p12", "pem") }.associate { it.name to (it.lastModified() to it.readBytes().contentHashCode()) }

        val data = vpn.requestInstallCertificate().getOrThrow()
        // The first request is expected to give the Extract variant, and the cast throws
        // otherwise.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, (data as CertData.Extract).intent.action)
        val first = files()
        // The first request leaves only p12 and pem files, with at least one of each.
        assertEquals(setOf("p12", "pem"), first.keys.map { it.substringAfterLast('.') }.toSet())
        vpn.requestInstallCertificate().getOrThrow()
        // A second request leaves both files untouched, with the same times and hashes, so the
        // certificate is generated only once.
        assertEquals(first, files())

        val uri = Uri.parse("content://tb.documents/ca.pem")
        val out = ByteArrayOutputStream()
        // Robolectric hands out this stream when the URI is opened for writing, so the test can
        // read what certificateExtracted wrote.
        shadowOf(host.app.contentResolver).registerOutputStream(uri, out)
        vpn.certificateExtracted(uri).getOrThrow()
        val pem = certs.listFiles()!!.single { it.extension == "pem" }.readBytes()
        // The bytes written to the URI equal the stored pem file byte for byte.
        assertArrayEquals(pem, out.toByteArray())
        assertTrue(String(pem).startsWith("-----BEGIN CERTIFICATE-----"))
    }

    @Test
    fun revokeTransactionStopsTheVpn() = test {
        host = AndroidHost().start()
        vpn.start().getOrThrow()
        val states = record(Recorder(vpn.listenStateChanges()))
        // Sends LAST_CALL_TRANSACTION straight to the binder with an empty parcel, and the VPN
        // answers by stopping.
        host.binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0)
        states.await { it == IDLE }
        // The recorder started after STARTED, so only the two stop states are seen.
        assertEquals(listOf(STOPPING, IDLE), states.items)
        assertEquals(IDLE, vpn.getState().getOrThrow())
    }

    @Test
    fun cosmeticFiltersApplyPerHostWithExceptions() = test {
        host = AndroidHost().start()
        val dir = host.app.cacheDir
        // ##.ad-banner applies on every host, example.org##.sponsored only on example.org hosts,
        // and the #@# line removes .ad-banner on example.org.
        val on = File(dir, "css.txt").apply { writeText("##.ad-banner\nexample.org##.sponsored\nexample.org#@#.ad-banner\n") }
        val off = File(dir, "off.txt").apply { writeText("##.disabled\n") }
        val rules = SdkVpnRules()
        // The second file is loaded with false, and its .disabled selector never appears in the
        // results below.
        rules.loadRules(listOf(FilterContent("css", on.path, true), FilterContent("off", off.path, false)))
        assertEquals(listOf(".sponsored"), rules.cosmeticFilters("https://www.example.org/page").toList())
        // Only the global selector applies on any other host.
        assertEquals(listOf(".ad-banner"), rules.cosmeticFilters("https://example.com/").toList())
    }

    @Test
    fun failedStartReportsTheErrorAndReleasesTheProxy() = test {
        host = AndroidHost().start()
        applyRules()
        val states = record(Recorder(vpn.listenStateChanges()))
        ShadowVpnServiceBuilder.failNext = true
        val error = vpn.start().exceptionOrNull()
        assertEquals("VPN interface could not be established", error?.message)
        states.await { it == IDLE }
        // A failed start goes from STARTING straight back to IDLE, without STARTED or STOPPING.
        assertEquals(listOf(STARTING, IDLE), states.items)
        // The VPN starts again after the failure, because establish cleared failNext when it
        // refused once.
        vpn.start().getOrThrow()
        // Only the second start's proxy is listening: the failed start's proxy was stopped.
        assertEquals(1, blockingPorts().size)
        vpn.stop().getOrThrow()
    }
}
