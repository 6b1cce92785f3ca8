/*
 * One browser's type, package, availability flag, and optional start and options intents.
 */
package co.gallevex.adblock.sdk

import android.content.Intent

data class BrowserInfo(
    val type: BrowserType,
    val packageName: String,
    val available: Boolean,
    val startIntent: Intent?,
    val optionsIntent: Intent?
)
