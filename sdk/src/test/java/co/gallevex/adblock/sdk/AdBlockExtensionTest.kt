/*
 * Runs the browser-extension side of the SDK under Robolectric inside a started AndroidHost. One
 * test registers activities in the shadow package manager and checks what getBrowsers reports for
 * each browser type. The other feeds applyFilter lists from a local ListServer, then checks the
 * update broadcasts and the rules text that the content-blocker provider serves. JUnit builds a
 * new instance for each test, so each test starts its own host and tearDown stops it.
 */
package co.gallevex.adblock.sdk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import co.gallevex.adblock.example.AndroidHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdBlockExtensionTest {
    /**
     * Starting the host creates the SDK singletons that AdBlockExtension.get() returns, so each
     * test instance talks to a fresh extension.
     */
    private val host = AndroidHost().start()
    private val app = host.app
    private val samsung = "com.sec.android.app.sbrowser"
    /**
     * Every broadcast that applyFilter sends must carry this action.
     */
    private val update = "com.samsung.android.sbrowser.contentBlocker.ACTION_UPDATE"
    /**
     * The options activity below is registered for this action, and getBrowsers is expected to
     * build its options intent from it.
     */
    private val setting = "com.samsung.android.sbrowser.contentBlocker.ACTION_SETTING"

    @After
    fun tearDown() = host.stop()

    @Test
    fun browsersAreFoundOnlyWhenInstalled() = runBlocking {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName(samsung, "$samsung.Main")
        val options = ComponentName(samsung, "$samsung.Options")
        // Only the samsung package gets activities: a launcher entry for the start intent and one
        // that answers the setting action for the options intent, so every other browser has
        // nothing installed.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN))
        pm.addActivityIfNotPresent(options)
        pm.addIntentFilterForActivity(options, IntentFilter(setting))

        // associateBy keys the list by type, and getValue throws if getBrowsers leaves a type out,
        // which fails the test.
        val browsers = AdBlockExtension.get().getBrowsers().associateBy { it.type }
        with(browsers.getValue(BrowserType.SAMSUNG)) {
            assertTrue(available)
            assertEquals(main, startIntent!!.component)
            assertEquals(setting, optionsIntent!!.action)
            assertEquals(samsung, optionsIntent!!.`package`)
        }
        // No activity exists for this browser's package, so it is unavailable and both intents are
        // null.
        with(browsers.getValue(BrowserType.YANDEX)) {
            assertFalse(available)
            assertNull(startIntent)
            assertNull(optionsIntent)
        }
    }

    @Test
    fun applyFilterNotifiesBrowsersThatReadTheEnabledRules() = runBlocking {
        val shadowApp = shadowOf(app)
        // Wait for the refresh the extension runs at start, so only applyFilter's broadcasts count.
        host.awaitStartWork()
        // Clears the start-time broadcasts so that the list read below holds only what applyFilter
        // sent.
        shadowApp.clearBroadcastIntents()
        // ListServer answers only /list.txt with 200, answers every other path with 404, and logs
        // each request path in hits.
        ListServer(mutableMapOf("/list.txt" to "! Title: List\n||ads.example.com^\n")).use { lists ->
            AdBlockExtension.get().applyFilter(
                RulesConfig(
                    // The second list fails to download, so it has no file to combine.
                    listOf(RulesSourceEntry(lists.url("/list.txt"), true), RulesSourceEntry(lists.url("/missing.txt"), true)),
                    listOf(RulesSourceEntry("||manual.example.com^", true), RulesSourceEntry("||off.example.com^", false)),
                )
            )
            // Both sources were requested exactly once and in this order, so an enabled source is
            // downloaded even when it fails.
            assertEquals(listOf("/list.txt", "/missing.txt"), lists.hits)
        }

        val broadcasts = shadowApp.broadcastIntents
        // There is one broadcast per browser package in this order, then one with no package set.
        assertEquals(listOf(samsung, "com.yandex.browser", null), broadcasts.map { it.`package` })
        broadcasts.forEach {
            assertEquals(update, it.action)
            // The data URI names the host app's own package, built as package: followed by
            // app.packageName.
            assertEquals(Uri.parse("package:${app.packageName}"), it.data)
        }

        // The provider authority is the app package plus .contentBlocker.contentProvider, and
        // reading it gives the combined rules.
        val uri = Uri.parse("content://${app.packageName}.contentBlocker.contentProvider")
        val text = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(text, "||ads.example.com^" in text)
        assertTrue(text, "||manual.example.com^" in text)
        // The downloaded rule and the enabled manual rule are both present, the disabled manual
        // rule is absent, and the text is passed as the message so that a failure shows it.
        assertFalse(text, "off.example.com" in text)
    }
}
