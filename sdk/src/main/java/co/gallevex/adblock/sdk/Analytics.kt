/*
 * Declares the two event streams a caller can collect: SDK events and total traffic.
 */
package co.gallevex.adblock.sdk

import kotlinx.coroutines.flow.Flow

interface Analytics {
    fun listenEvents(): Flow<AdBlockEvent>

    fun listenTotalTraffic(): Flow<TrafficData>
}
