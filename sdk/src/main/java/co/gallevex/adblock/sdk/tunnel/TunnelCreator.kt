/*
 * Contract for opening a tunnel from an MTU and options, returning success or failure as a Result.
 */
package co.gallevex.adblock.sdk.tunnel

import co.gallevex.adblock.sdk.args.VpnServiceOptions

interface TunnelCreator {
    /**
     * The success value is typed Any, so callers must cast it themselves.
     */
    fun establish(mtu: Int, options: VpnServiceOptions): Result<Any>
}
