package co.gallevex.adblock.sdk.rules

import co.gallevex.adblock.sdk.FilterContent
import co.gallevex.adblock.sdk.Logger
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All native calls share one engine and run under one mutex, so checks never see a half-replaced
 * rule set.
 */
class SdkVpnRules {
    private val mutex = Mutex()
    private val logger = Logger.create("SdkVpnRules")

    /**
     * Check a URL against all loaded rules.
     */
    private external fun checkUrl(url: String, referer: String, type: String): CheckResult

    /**
     * Get a list of hidden selectors for a given URL.
     */
    private external fun hiddenSelectors(url: String): Array<String>

    /**
     * Clear all loaded rules.
     */
    private external fun clearRules()

    /**
     * Load a single rule into the engine.
     * @param id Unique identifier for the rule.
     * @param rules The rules to be loaded as a single string.
     */
    private external fun loadRules(id: String, rules: String)

    /**
     * Check if a URL should be blocked.
     * @param url The URL to check.
     * @param referer The referring URL.
     * @return A [CheckResult](CheckResult) containing the check details.
     */
    fun shouldBlock(url: String, referer: String): CheckResult? {
        // runBlocking blocks the calling thread, possibly while loadRules holds the lock reading
        // files.
        return runBlocking {
            mutex.withLock {
                // The request type is always "other".
                checkUrl(url, referer, "other")
            }
        }
    }

    /**
     * Get a list of cosmetic filters for a given URL.
     * @param url The URL to get cosmetic filters for.
     * @return An array of cosmetic filter strings.
     */
    fun cosmeticFilters(url: String): Array<String> {
        return runBlocking {
            mutex.withLock {
                hiddenSelectors(url)
            }
        }
    }

    /**
     * Load multiple rules into the engine, replacing any loaded before.
     * @param entries A list of [FilterContent] objects whose content is the path of a rule file.
     */
    fun loadRules(entries: List<FilterContent>) {
        runBlocking {
            mutex.withLock {
                // Clearing first means disabled or removed entries drop out, and a missing file
                // leaves that id empty rather than keeping its old rules.
                clearRules()
                for (it in entries) {
                    if (it.enabled) {
                        val ruleFile = File(it.content)
                        if (ruleFile.exists()) {
                            logger.debug("Loading rule ${it.id} from file $ruleFile")
                            // readText decodes as UTF-8 and holds the whole file in memory.
                            val content = ruleFile.readText()
                            loadRules(it.id, content)
                        } else {
                            logger.warning("Rule ${it.id} file $ruleFile does not exist")
                        }
                    }
                }
            }
        }
    }
}
