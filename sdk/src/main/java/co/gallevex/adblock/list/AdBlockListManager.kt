/*
 * Forwards filter operations to a content provider in the app's own package, using an authority
 * built from the package name, and sends the mode with every call. Loading fetches the source
 * filter list, then asks the provider to load each one in turn, emitting progress and a final idle
 * event through a shared flow. combined writes the text of enabled filters into one cache file
 * named after the mode.
 */
package co.gallevex.adblock.list

import android.content.Context
import android.net.Uri
import androidx.core.os.bundleOf
import co.gallevex.adblock.sdk.AdBlockEvent
import co.gallevex.adblock.sdk.FilterContent
import co.gallevex.adblock.sdk.Logger
import co.gallevex.adblock.sdk.RulesConfig
import co.gallevex.adblock.sdk.getParcelableArrayCompat
import java.io.BufferedWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

@Suppress("RedundantSuspendModifier")
internal class AdBlockListManager constructor(
    private val context: Context,
    private val mode: String,
) {
    private val logger = Logger.create("AdBlockListManager")
    private val authority = "content://${context.packageName}.adblock.list.provider"
    /**
     * With no replay, a collector sees only events emitted after it starts collecting, so
     * listenEvents must be collected before loadFilters runs.
     */
    private val events = MutableSharedFlow<AdBlockEvent>(replay = 0)

    fun listenEvents(): Flow<AdBlockEvent> {
        return events
    }

    /**
     * Yields an empty list when the provider returns no bundle or the bundle has no "content"
     * array.
     */
    fun getFilters(): List<FilterContent> {
        return context.contentResolver
            .call(
                Uri.parse(authority),
                "readFilters",
                null,
                bundleOf("mode" to mode)
            )?.getParcelableArrayCompat("content", FilterContent::class.java) ?: emptyList()
    }

    private fun getSourceFilters(): List<FilterContent> {
        return context.contentResolver
            .call(
                Uri.parse(authority),
                "readSourceFilters",
                null,
                bundleOf("mode" to mode)
            )?.getParcelableArrayCompat("content", FilterContent::class.java) ?: emptyList()
    }

    suspend fun applyFilters(config: RulesConfig) {
        withContext(Dispatchers.IO) {
            context.contentResolver.call(
                Uri.parse(authority),
                "applyFilters",
                null,
                bundleOf(
                    "config" to config,
                    "mode" to mode
                )
            )
        }
    }

    /**
     * For three sources, the flow gets Loading(0, 3), Loading(1, 3) and Loading(2, 3), each before
     * its provider call, then Idle. A failure ends the loop early, and its throwable is still
     * delivered in Idle.
     */
    suspend fun loadFilters(force: Boolean = false) = withContext(Dispatchers.IO) {
        val filters = getSourceFilters()

        var throwable: Throwable? = null
        try {
            for ((index, filter) in filters.withIndex()) {
                events.emit(AdBlockEvent.DownloadState.Loading(index, filters.size))

                logger.debug("Start loading of ${filter.id}")
                context
                    .contentResolver.call(
                        Uri.parse(authority),
                        "loadFilter",
                        null,
                        bundleOf(
                            "id" to filter.id,
                            "mode" to mode,
                            "force" to force,
                        )
                    )
                logger.debug("Complete loading of ${filter.id}")
            }
        } catch (e: Throwable) {
            throwable = e
        }

        events.emit(AdBlockEvent.DownloadState.Idle(throwable))
    }

    /**
     * Returns null and writes nothing when no rule is enabled; otherwise it overwrites the mode's
     * file on each call.
     */
    fun combined(rules: List<FilterContent>): File? {
        if (rules.any { it.enabled }) {
            val file = File(context.cacheDir, "$mode.txt")
            file.bufferedWriter().use { writer ->
                writeFiles(rules, writer)
            }
            return file
        }
        return null
    }

    private fun writeFiles(filters: List<FilterContent>, writer: BufferedWriter) {
        for (filter in filters) {
            if (filter.enabled) {
                val compiledFile = File(filter.content)
                // A source not downloaded yet has an empty path and no file, so it is skipped.
                if (!compiledFile.exists()) continue
                writer.write(compiledFile.readText())
                // The newline keeps the last line of one filter from merging with the first line
                // of the next.
                writer.write("\n")
            }
        }
    }
}
