/*
 * Wraps an AdBlockListManager in a process-wide singleton and, after each filter change, asks
 * BrowserUtils to tell browsers to update their filters. Creating an instance starts a non-forced
 * filter load and a refresh on a background IO scope. applyFilter and loadFilters switch to
 * Dispatchers.IO, call the manager and then refresh, so browsers are notified only after the
 * manager call returns. getBrowsers builds status entries for the two supported browsers. The
 * companion init must run before get, or get throws.
 */
package co.gallevex.adblock.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import co.gallevex.adblock.list.AdBlockListManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class AdBlockExtension internal constructor(
    private val context: Context,
    private val adBlockListManager: AdBlockListManager
) {

    /**
     * Background scope used only by the initial load in init; it is never cancelled.
     */
    private val scope =
        CoroutineScope(Dispatchers.IO)

    init {
        // Runs asynchronously, so the constructor returns before filters are loaded, and this load
        // may overlap a later loadFilters or applyFilter call.
        scope.launch {
            adBlockListManager.loadFilters(false)
            refresh()
        }
    }

    fun listenEvents(): Flow<AdBlockEvent> = adBlockListManager.listenEvents()

    fun refresh() {
        // Sends one update per known browser package, then a final one with a null target package.
        BrowserUtils.getKnownBrowsers().forEach { targetPackage ->
            BrowserUtils.sendUpdateFiltersInBrowser(
                context,
                context.packageName,
                targetPackage
            )
        }
        BrowserUtils.sendUpdateFiltersInBrowser(
            context,
            context.packageName,
            null
        )
    }

    suspend fun getBrowsers(): List<BrowserInfo> {
        return withContext(Dispatchers.IO) {
            // Always returns two entries, Samsung then Yandex, whatever their availability;
            // startIntent is null when the browser lookup returns null.
            listOf(
                BrowserInfo(
                    type = BrowserType.SAMSUNG,
                    packageName = "com.sec.android.app.sbrowser",
                    available = BrowserUtils.isSamsungBrowserAvailable(context),
                    startIntent = BrowserUtils.getSamsungBrowser(context)?.let(BrowserUtils::startBrowserIntent),
                    optionsIntent = BrowserUtils.getSamsungBlockingOptions(context)
                ),
                BrowserInfo(
                    type = BrowserType.YANDEX,
                    packageName = "com.yandex.browser",
                    available = BrowserUtils.isYandexBrowserAvailable(context),
                    startIntent = BrowserUtils.getYandexBrowser(context, Intent.ACTION_MAIN)
                        ?.let(BrowserUtils::startBrowserIntent),
                    optionsIntent = BrowserUtils.getYandexBlockingOptions(context)
                )
            )
        }
    }

    suspend fun applyFilter(config: RulesConfig) {
        withContext(Dispatchers.IO) {
            adBlockListManager.applyFilters(config)
            adBlockListManager.loadFilters(false)
            refresh()
        }
    }

    suspend fun loadFilters(force: Boolean) {
        withContext(Dispatchers.IO) {
            adBlockListManager.loadFilters(force)
            refresh()
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var instance: AdBlockExtension? = null

        internal fun init(context: Context, adBlockListManager: AdBlockListManager) {
            instance = AdBlockExtension(context.applicationContext, adBlockListManager)
        }

        /**
         * Throws IllegalStateException when init has not run.
         */
        fun get(): AdBlockExtension {
            return instance ?: error("AdBlockExtension is not initialized, call init(context) method first.")
        }

    }

}
