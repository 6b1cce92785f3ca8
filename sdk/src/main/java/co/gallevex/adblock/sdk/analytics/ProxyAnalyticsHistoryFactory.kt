/*
 * Creates each history with a new random UUID as its uuid, passing enabled through.
 */
package co.gallevex.adblock.sdk.analytics

import android.content.Context
import java.util.UUID

internal class ProxyAnalyticsHistoryFactory(private val context: Context) {
    fun create(enabled: Boolean) = ProxyAnalyticsHistory(context, UUID.randomUUID().toString(), enabled)
}
