/*
 * Creates the proxy's per-request filters and funnels their events into one stream. The proxy
 * calls filterRequest once per request. Every FilterImpl made there gets the same settings and the
 * same mutableEvents, so all requests report into the single events flow that callers collect.
 */
package co.gallevex.adblock.sdk.proxy

import co.gallevex.adblock.sdk.AdBlockEvent
import co.gallevex.adblock.sdk.analytics.ProxyAnalyticsHistoryFactory
import co.gallevex.adblock.sdk.rules.SdkVpnRules
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.littleshoot.proxy.HttpFilters
import org.littleshoot.proxy.HttpFiltersSource

class AdBlockHttpFiltersSource internal constructor(
    private val uidFinder: UIDFinder,
    private val vpnRules: SdkVpnRules,
    private val mitmApps: List<String>,
    private val analyticsHistoryFactory: ProxyAnalyticsHistoryFactory,
    private val trackHistory: Boolean,
) : HttpFiltersSource {
    /**
     * It has no replay or extra buffer, so values emitted while nobody collects are not kept.
     */
    private val mutableEvents = MutableSharedFlow<AdBlockEvent>()
    val events: Flow<AdBlockEvent> = mutableEvents

    override fun filterRequest(originalRequest: HttpRequest, ctx: ChannelHandlerContext?): HttpFilters {
        return FilterImpl(uidFinder, vpnRules, mitmApps, mutableEvents, analyticsHistoryFactory, trackHistory, ctx)
    }

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; a non-zero limit makes LittleProxy aggregate messages
     * up to this size, so filters see full requests.
     */
    override fun getMaximumRequestBufferSizeInBytes(): Int = 20 * 1024 * 1024

    override fun getMaximumResponseBufferSizeInBytes(): Int = 20 * 1024 * 1024
}
