/*
 * Pairs a running proxy with the port it bound and its event stream; stop shuts that proxy down.
 */
package co.gallevex.adblock.sdk.proxy

import co.gallevex.adblock.sdk.AdBlockEvent
import kotlinx.coroutines.flow.Flow
import org.littleshoot.proxy.HttpProxyServer

class SdkProxyServer(
    val port: Int,
    private val server: HttpProxyServer,
    val events: Flow<AdBlockEvent>,
) {
    fun stop() {
        server.stop()
    }
}
