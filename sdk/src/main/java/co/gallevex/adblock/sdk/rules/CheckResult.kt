/*
 * Carries the outcome of one URL check and round-trips it through an Android Bundle, with toBundle
 * and fromBundle sharing the companion keys.
 */
package co.gallevex.adblock.sdk.rules

import android.os.Bundle
import androidx.core.os.bundleOf

data class CheckResult(
    val shouldBlock: Boolean,
    val rules: List<String>,
    val exception: List<String>,
    val ruleIds: List<String>,
) {
    /**
     * Converts this instance to a [Bundle].
     */
    fun toBundle(): Bundle {
        // Each list is copied into an ArrayList so that fromBundle's getStringArrayList can read
        // it back under the same key.
        return bundleOf(
            KEY_SHOULD_BLOCK to shouldBlock,
            KEY_RULES to ArrayList(rules),
            KEY_EXCEPTION to ArrayList(exception),
            KEY_RULE_IDS to ArrayList(ruleIds),
        )
    }

    companion object {
        /**
         * These keys must stay identical on both sides, because a renamed key leaves bundles
         * written earlier unreadable for that field.
         */
        const val KEY_SHOULD_BLOCK = "should_block"
        const val KEY_RULES = "rules"
        const val KEY_EXCEPTION = "exception"
        const val KEY_RULE_IDS = "rule_ids"

        /**
         * Creates a [CheckResult] from a [Bundle].
         */
        fun fromBundle(bundle: Bundle): CheckResult? {
            // A missing list key becomes an empty list, and a missing flag becomes false.
            val rules = bundle.getStringArrayList(KEY_RULES) ?: emptyList()
            val exception = bundle.getStringArrayList(KEY_EXCEPTION) ?: emptyList()
            val shouldBlock = bundle.getBoolean(KEY_SHOULD_BLOCK, false)
            val ruleIds = bundle.getStringArrayList(KEY_RULE_IDS) ?: emptyList()
            return CheckResult(
                shouldBlock = shouldBlock,
                rules = rules,
                exception = exception,
                ruleIds = ruleIds,
            )
        }
    }
}
