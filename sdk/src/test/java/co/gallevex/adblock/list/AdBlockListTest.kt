/*
 * Robolectric tests for AdBlockListManager and its downloader, run against local ListServer
 * instances. Each test registers AdBlockListProvider and works through a "vpn"-mode manager. It
 * applies a RulesConfig, runs loads, then checks the server's request log (hits), the listed
 * FilterContent entries, the text of the downloaded files and the emitted events. Servers and
 * recorders opened during a test are collected in closing and closed after it.
 */
package co.gallevex.adblock.list

import android.net.Uri
import androidx.core.os.bundleOf
import co.gallevex.adblock.sdk.AdBlockEvent.DownloadState.Idle
import co.gallevex.adblock.sdk.AdBlockEvent.DownloadState.Loading
import co.gallevex.adblock.sdk.FilterContent
import co.gallevex.adblock.sdk.ListServer
import co.gallevex.adblock.sdk.Recorder
import co.gallevex.adblock.sdk.RulesConfig
import co.gallevex.adblock.sdk.RulesSourceEntry
import java.io.File
import java.net.BindException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdBlockListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val closing = mutableListOf<AutoCloseable>()
    private lateinit var vpn: AdBlockListManager

    @Before
    fun setUp() {
        // Registers the provider under the same authority that one test addresses directly through
        // contentResolver.call.
        Robolectric.setupContentProvider(AdBlockListProvider::class.java, "${app.packageName}.adblock.list.provider")
        vpn = AdBlockListManager(app, "vpn")
    }

    @After
    fun tearDown() = closing.forEach { it.close() }

    /**
     * Retries a failed bind every 200 ms for up to 60 s, then rethrows the BindException. Every
     * server is closed in tearDown.
     */
    private fun server(vararg files: Pair<String, String>, port: Int = 0): ListServer {
        // Another run on this machine may hold port 18080 for a while.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                return ListServer(mutableMapOf(*files), port).also { closing += it }
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /**
     * Builds only enabled entries, e.g. on("a", "b") gives two enabled RulesSourceEntry.
     */
    private fun on(vararg rules: String) = rules.map { RulesSourceEntry(it, true) }

    private fun apply(sources: List<RulesSourceEntry>, manual: List<RulesSourceEntry> = emptyList()) =
        runBlocking { vpn.applyFilters(RulesConfig(sources, manual)) }

    private fun load(force: Boolean = false) = runBlocking { vpn.loadFilters(force) }

    /**
     * Keyed by id, so a filter can be looked up by its source URL or by "manual".
     */
    private fun filters() = vpn.getFilters().associateBy { it.id }

    @Test
    fun appliedConfigIsDownloadedAndListed() {
        // The known id "easylist" is expected to be fetched from /filters/easylist.txt on port
        // 18080, which is why this server takes a fixed port.
        server("/filters/easylist.txt" to "! Title: E\n||known.example^", port = 18080)
        val direct = server("/d.txt" to "||direct.example^")
        apply(on("easylist", direct.url("/d.txt")), on("||manual.example^"))
        // Started after apply and before load, so it records only the load's events.
        val events = Recorder(vpn.listenEvents()).also { closing += it }

        load()

        events.await { it is Idle }
        // Two Loading events appear, one per downloaded source, with index 0 and 1 of total 2. The
        // manual rule is not downloaded. Idle(null) means the run ended without an error.
        assertEquals(listOf(Loading(0, 2), Loading(1, 2), Idle(null)), events.items)
        // Each content is a file path, so the stored text is read back; every manual rule is
        // written with a trailing newline.
        val texts = vpn.getFilters().associate { it.id to File(it.content).readText() }
        assertEquals(
            mapOf(
                "easylist" to "! Title: E\n||known.example^",
                direct.url("/d.txt") to "||direct.example^",
                "manual" to "||manual.example^\n",
            ),
            texts,
        )
        // Filters are kept per mode: the "extension" manager sees nothing of what the "vpn" one
        // applied.
        assertEquals(emptyList<FilterContent>(), AdBlockListManager(app, "extension").getFilters())
    }

    @Test
    fun metadataHeaderIsParsed() {
        val downloader = AdBlockListDownloader(app, OkHttpClient())
        val file = File("x.txt")
        fun parse(vararg lines: String) = downloader.parseFilterMetadata(file, lines.toList())

        // Header keys are case-insensitive, and "!Version" without a space still counts. A later
        // Title overrides an earlier one, a value keeps everything after the first colon ("a:b"),
        // and header lines after a rule line are still read.
        val data = parse("! TITLE: First", "! description: a:b", "||rule^", "!Version: 2", "! Title: Last", "! checksum: c")
        assertEquals(FilterData(file, checksum = "c", title = "Last", description = "a:b", version = "2"), data)
        // Expires accepts days, hours and minutes, singular or plural; trailing text such as
        // "(update frequency)" is ignored.
        assertEquals(Duration.ofDays(4), parse("! Expires: 4 days (update frequency)").expiresAfter)
        assertEquals(Duration.ofHours(1), parse("! expires: 1 hour").expiresAfter)
        assertEquals(Duration.ofMinutes(30), parse("! EXPIRES: 30 minutes").expiresAfter)
        // Without header lines, every text field is empty and the expiry is null.
        assertEquals(FilterData(file, "", "", "", "", null), parse("||rule^", "example.org##.ad"))
    }

    @Test
    fun loadSkipsFreshDisabledAndUnknownAndKeepsDataOnFailure() {
        val s = server("/a.txt" to "||a.example^", "/b.txt" to "||b.example^", "/c.txt" to "! Expires: 0 minutes\n||c^")
        val a = s.url("/a.txt")
        // b is listed but disabled, so it is never fetched.
        apply(on(a, s.url("/c.txt")) + RulesSourceEntry(s.url("/b.txt"), false))

        load()
        load()
        // a is fresh for the default 24 hours, c expires at once, b is disabled.
        assertEquals(listOf("/a.txt", "/c.txt", "/c.txt"), s.hits)

        // A source of another mode is unknown there.
        val args = bundleOf("id" to a, "mode" to "extension", "force" to true)
        // The call gives null and makes no request: hits stays at 3.
        assertNull(app.contentResolver.call(Uri.parse("content://${app.packageName}.adblock.list.provider"), "loadFilter", null, args))
        assertEquals(3, s.hits.size)

        val before = filters().getValue(a)
        s.files.remove("/a.txt")
        // force refetches both enabled sources even though a is fresh. a's request now fails
        // because its file was removed from the server.
        load(force = true)
        assertEquals(listOf("/a.txt", "/c.txt"), s.hits.drop(3))
        // The failed download left a's entry and its file untouched.
        assertEquals(before, filters().getValue(a))
        assertEquals("||a.example^", File(before.content).readText())
        load()
        // The failed reload kept a's expiry, so a is still fresh.
        assertEquals(listOf("/c.txt"), s.hits.drop(5))
    }

    @Test
    fun filtersListSourcesWithoutDataAndManualOnlyWhenEnabled() {
        apply(listOf(RulesSourceEntry("http://x/1", true), RulesSourceEntry("http://x/2", false)), listOf(RulesSourceEntry("m1", false)))
        // A source without data has "" as content, and disabled sources stay listed. With no
        // enabled manual rule there is no "manual" entry.
        assertEquals(listOf(FilterContent("http://x/1", "", true), FilterContent("http://x/2", "", false)), vpn.getFilters())

        apply(on("http://x/1"), listOf(RulesSourceEntry("m1", true), RulesSourceEntry("m2", false)))
        val manual = filters().getValue("manual")
        assertEquals(true, manual.enabled)
        // Only enabled manual rules are written, so m2 is left out.
        assertEquals("m1\n", File(manual.content).readText())

        // Each mode combines its manual rules into a file of its own.
        val extension = AdBlockListManager(app, "extension")
        runBlocking { extension.applyFilters(RulesConfig(emptyList(), on("e1"))) }
        assertEquals("e1\n", File(extension.getFilters().single().content).readText())
        // Writing the extension mode's manual rules left the vpn mode's file as it was.
        assertEquals("m1\n", File(manual.content).readText())
    }

    @Test
    fun reapplyKeepsDataAndDisablesWhatIsLeftOut() {
        val s = server("/a.txt" to "||a^", "/b.txt" to "||b^")
        val a = s.url("/a.txt")
        val b = s.url("/b.txt")
        apply(on(a, b), on("m1"))
        load()
        val loaded = filters()

        // Drops b and all manual rules.
        apply(on(a))
        load()

        // The second load fetched nothing: a is still fresh and b is now disabled.
        assertEquals(2, s.hits.size)
        // b keeps its data but is disabled, and the "manual" entry is gone now that no manual rule
        // remains.
        assertEquals(mapOf(a to loaded.getValue(a), b to loaded.getValue(b).copy(enabled = false)), filters())
    }
}
