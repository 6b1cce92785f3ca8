package co.gallevex.adblock.sdk.tunnel

import android.os.ParcelFileDescriptor

import co.gallevex.adblock.sdk.AdBlockEvent
import co.gallevex.adblock.sdk.Logger
import co.gallevex.adblock.sdk.TrafficData
import co.gallevex.adblock.sdk.analytics.ProxyAnalyticsHistoryFactory
import co.gallevex.adblock.sdk.args.VpnServiceOptions
import co.gallevex.adblock.sdk.forwarder.SdkVpnForwarder
import co.gallevex.adblock.sdk.forwarder.SdkVpnForwarderFactory
import co.gallevex.adblock.sdk.forwarder.SocketProtector
import co.gallevex.adblock.sdk.proxy.SdkProxyServer
import co.gallevex.adblock.sdk.proxy.SdkProxyServerFactory
import co.gallevex.adblock.sdk.proxy.UIDFinder
import co.gallevex.adblock.sdk.rules.SdkVpnRules

import kotlinx.coroutines.flow.Flow

import okhttp3.internal.closeQuietly

import org.littleshoot.proxy.mitm.Authority

/**
 * The running VPN: the filtering proxy, the tun and the forwarder that carries the tun's traffic to
 * the proxy. One tunnel runs at a time; callers (ServiceDelegateImpl) serialize start and stop.
 */
internal class SdkTunnel(
    private val authority: Authority,
    private val tunnelCreator: TunnelCreator,
    private val vpnRules: SdkVpnRules,
    private val socketProtector: SocketProtector,
    private val uidFinder: UIDFinder,
    private val analyticsHistoryFactory: ProxyAnalyticsHistoryFactory,
) {
    private val logger = Logger.create("SdkTunnel")

    private var running: Running? = null

    /**
     * A started tunnel's proxy and forwarder, and the flows they report.
     */
    class Running(
        val proxy: SdkProxyServer,
        val forwarder: SdkVpnForwarder,
    ) {
        fun listenTrafficStats(): Flow<TrafficData> = forwarder.listenTrafficStats()

        fun listenProxyEvents(): Flow<AdBlockEvent> = proxy.events
    }

    /**
     * Starts the proxy, then the tun, then the forwarder from the tun to the proxy's port. When a
     * step fails, what the earlier steps started is stopped again and the failure is returned.
     */
    suspend fun start(options: VpnServiceOptions): Result<Running> {
        val proxy = SdkProxyServerFactory(uidFinder, vpnRules, analyticsHistoryFactory)
            .start(authority, options.mitmApps, options.trackHistory)
            .getOrElse { return Result.failure(it) }

        val tun = tunnelCreator.establish(MTU, options).getOrElse {
            proxy.stop()
            return Result.failure(it)
        } as ParcelFileDescriptor

        val forwarder = runCatching {
            SdkVpnForwarderFactory(socketProtector).create(tun, proxy.port)
        }.getOrElse {
            tun.closeQuietly()
            proxy.stop()
            return Result.failure(it)
        }

        // A failed start leaves the native tunnel created: stop() releases it and closes the tun.
        return forwarder.start(MTU)
            .onFailure {
                forwarder.stop()
                proxy.stop()
            }
            .map {
                logger.debug("Tunnel started, proxy on port %s", proxy.port)
                Running(proxy, forwarder).also { running = it }
            }
    }

    /**
     * Stops the forwarder (which closes the tun) and the proxy. Succeeds at once when nothing runs.
     */
    suspend fun stop(): Result<Unit> {
        val current = running ?: return Result.success(Unit)
        running = null
        return runCatching {
            current.forwarder.stop()
            current.proxy.stop()
        }
    }

    companion object {
        /** The tun's MTU, also given to the forwarder. */
        const val MTU = 1500
    }
}
