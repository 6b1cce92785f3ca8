/*
 * Implements Analytics by passing RemoteSdk's proxy-event and traffic-stat flows straight through,
 * with no mapping, filtering or buffering added here.
 */
package co.gallevex.adblock.sdk.analytics

import co.gallevex.adblock.sdk.AdBlockEvent
import co.gallevex.adblock.sdk.Analytics
import co.gallevex.adblock.sdk.RemoteSdk
import co.gallevex.adblock.sdk.TrafficData
import kotlinx.coroutines.flow.Flow

class AnalyticsImpl(
    private val remoteSdk: RemoteSdk
) : Analytics {
    override fun listenEvents(): Flow<AdBlockEvent> {
        return remoteSdk.listenProxyEvents()
    }

    override fun listenTotalTraffic(): Flow<TrafficData> {
        return remoteSdk.listenTrafficStats()
    }
}
