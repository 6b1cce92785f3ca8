/*
 * Abstracts the bound IVpnControlService: binding it, connect and disconnect callbacks, and calls
 * that run only while it is available, otherwise returning a default.
 */
package co.gallevex.adblock.sdk

internal interface RemoteService {
    fun configure(onConnectAction: (IVpnControlService) -> Unit, onDisconnectAction: (IVpnControlService) -> Unit)
    suspend fun bind(): Result<IVpnControlService>
    fun <K: Any> getIfServiceAvailable(defaultValue: K, function: (IVpnControlService) -> K): K

    fun doIfServiceAvailable(consumer: (IVpnControlService) -> Unit)
}
