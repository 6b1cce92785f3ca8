package co.gallevex.adblock.sdk

/**
 * Bytes received and sent through the tunnel since it started.
 */
data class TrafficData(
    val rx: Long,
    val tx: Long,
)
