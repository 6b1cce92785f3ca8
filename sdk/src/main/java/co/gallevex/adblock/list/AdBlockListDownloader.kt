/*
 * Downloads filter lists over HTTP, saves them in a per-id folder in app storage and reads each
 * list's "!" header into a FilterData. A caller gets the folder from root and passes it to
 * downloadSource, which fetches on the IO dispatcher, writes the text and parses its lines.
 * Enabled manual rules go into a file in the same folder, reported as FilterContent.
 */
package co.gallevex.adblock.list

import android.content.Context
import co.gallevex.adblock.sdk.FilterContent
import co.gallevex.adblock.sdk.RulesSourceEntry
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AdBlockListDownloader(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * Resolves filesDir/lists/<id> and creates any missing parent folders too, so id 7 maps to
     * lists/7.
     */
    fun root(id: Long): File {
        val output = File(File(context.filesDir, "lists"), id.toString())
        if (!output.exists()) {
            // Folder does not exist, create it
            output.mkdirs()
        }
        return output
    }

    /**
     * Takes the first number-and-unit pair anywhere in the value, so "4 days (update frequency)"
     * gives four days. A value without a lowercase unit, such as "2 weeks", gives null, and digits
     * beyond the Long range make toLong throw.
     */
    private fun parseExpiresDuration(value: String): Duration? {
        val regex = """(\d+)\s+(days?|hours?|minutes?)""".toRegex()
        val match = regex.find(value) ?: return null
        val durationValue = match.groupValues[1].toLong()
        val durationUnit = match.groupValues[2].lowercase()
        return when (durationUnit) {
            "minute", "minutes" -> Duration.ofMinutes(durationValue)
            "hour", "hours" -> Duration.ofHours(durationValue)
            "day", "days" -> Duration.ofDays(durationValue)
            else -> null
        }
    }

    /**
     * Parses filter metadata from the "!"-prefixed header lines of a filter list.
     */
    fun parseFilterMetadata(file: File, lines: List<String>): FilterData {
        var title: String? = null
        var description: String? = null
        var version: String? = null
        var expiresAfter: Duration? = null
        var checksum: String? = null
        var headerEnded = false

        // Lines without "!" are skipped rather than ending the scan, so the whole list is
        // searched. If a key repeats, the last one wins.
        for (line in lines) {
            if (!line.startsWith("!")) {
                continue
            }

            headerEnded = true

            val rule = line.removePrefix("!").trim()
            // The limit of 2 keeps later colons in the value, so "Title: A: B" yields the value
            // "A: B".
            val parts = rule.split(":", limit = 2)

            if (parts.size == 2) {
                val key = parts[0].trim()
                val value = parts[1].trim()

                when (key.lowercase()) {
                    "title" -> title = value
                    "description" -> description = value
                    "version" -> version = value
                    "expires" -> expiresAfter = parseExpiresDuration(value)
                    "checksum" -> checksum = value
                }
            }
        }

        // Missing keys become empty strings, except expiresAfter, which stays null.
        return FilterData(
            file = file,
            title = title ?: "",
            description = description ?: "",
            version = version ?: "",
            expiresAfter = expiresAfter,
            checksum = checksum ?: "",
        )
    }

    suspend fun downloadSource(root: File, source: String): Result<FilterData> = withContext(Dispatchers.IO) {
        // Any failure, including an expiry number too large to parse, becomes Result.failure.
        return@withContext runCatching {
            val request = Request.Builder()
                .url(source)
                .build()

            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                // Thrown inside runCatching, so callers get Result.failure rather than an
                // exception. The response is closed first, so its connection is released.
                response.close()
                throw Exception("Failed to download file: $source, code: ${response.code}")
            }

            val lines = response.body.string()
            // The file name comes from the URL's hash code, so fetching the same URL again
            // overwrites the same file.
            val file = File(root, "${source.hashCode()}.txt")
            file.writeText(lines)
            // Splitting on "\n" leaves any "\r", which the trims in parseFilterMetadata remove.
            return@runCatching parseFilterMetadata(file, lines.split("\n"))
        }
    }

    private suspend fun writeManual(root: File, entries: List<RulesSourceEntry>): Result<FilterContent> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val file = File(root, "${entries.hashCode()}.txt")
            entries.forEach { entry ->
                if (entry.enabled) {
                    // Rules are appended to whatever the file already holds, one per line.
                    file.appendText(entry.rule + "\n")
                }
            }
            FilterContent("manual", file.absolutePath, true)
        }
    }

}
