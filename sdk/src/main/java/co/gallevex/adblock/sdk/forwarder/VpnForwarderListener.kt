/*
 * Receives native tunnel events: state codes, rx/tx counts and log lines.
 */
package co.gallevex.adblock.sdk.forwarder

interface VpnForwarderListener {
    fun onConnectionStateChanged(newState: Int)
    fun onTrafficUpdate(rx: Long, tx: Long)
    fun onLog(prio: Int, tag: String, message: String)
}
