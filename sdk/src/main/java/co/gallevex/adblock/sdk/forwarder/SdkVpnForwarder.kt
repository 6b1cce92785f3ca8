/*
 * Drives a native packet-forwarding tunnel through JNI calls into the "vpnforwarder" library. The
 * constructor loads the library and registers a callback object. Native state changes fan out to
 * one-shot listeners, traffic counts replace a StateFlow, and log lines go to the SDK logger.
 * start and stop each add a listener, call into native code and suspend until the matching state
 * code arrives. The expected order is construct, start, then stop, which also closes the file
 * descriptor.
 */
package co.gallevex.adblock.sdk.forwarder

import android.os.ParcelFileDescriptor

import androidx.annotation.Keep

import co.gallevex.adblock.sdk.Logger
import co.gallevex.adblock.sdk.TrafficData

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.internal.closeQuietly

internal class SdkVpnForwarder(
    private val socketProtector: SocketProtector,
    private val parcelFileDescriptor: ParcelFileDescriptor,
    private val proxyPort: Int
) {

    private val logger = Logger.create("SdkVpnForwarder")

    // Added to on coroutine threads while the native thread reports states, so copy-on-write.
    private val listeners = CopyOnWriteArrayList<(Int) -> Boolean>()
    /**
     * Holds only the latest rx/tx pair, and is reset to zero at each start.
     */
    private val trafficStats = MutableStateFlow(TrafficData(0L, 0L))

    init {
        System.loadLibrary("vpnforwarder")
        // Registered in init, before start or stop can add listeners, so their state changes reach
        // the listeners list.
        createTunnel(socketProtector, object : VpnForwarderListener {
            override fun onConnectionStateChanged(newState: Int) {
                logger.debug("Connection state changed: $newState")
                // Listeners returning true are done and get dropped
                val toRemove = mutableListOf<(Int) -> Boolean>()
                // Removals are collected and applied after the loop.
                listeners.forEach { listener ->
                    if (listener(newState)) {
                        toRemove.add(listener)
                    }
                }
                listeners.removeAll(toRemove)
            }

            override fun onTrafficUpdate(rx: Long, tx: Long) {
                logger.debug("Traffic update: rx=$rx, tx=$tx")
                trafficStats.update { TrafficData(rx = rx, tx = tx) }
            }

            override fun onLog(prio: Int, tag: String, message: String) {
                Logger.logDelegate.log(prio, null, tag, message)
            }
        })
    }

    private external fun createTunnel(
        socketProtector: SocketProtector,
        eventListener: VpnForwarderListener
    )

    private external fun destroyTunnel()

    private external fun stopTunnel()

    private external fun startTunnel(
        mtu: Int,
        fd: Int,
        proxyPort: Int
    ): Long

    /**
     * Exposed read-only; because it is a StateFlow, each new collector first receives the current
     * pair.
     */
    fun listenTrafficStats(): Flow<TrafficData> = trafficStats

    @Keep
    fun protect(fd: Int): Boolean = socketProtector.protect(fd)

    suspend fun start(mtu: Int): Result<Unit> {
        logger.debug("Starting VPN forwarder")
        // The listener is added before startTunnel, so a state reported during that call is not
        // missed. For example, state 2 keeps it waiting, while state 1 resumes with success and
        // removes the listener.
        return suspendCancellableCoroutine { cont ->
            trafficStats.update { TrafficData(0L, 0L) }
            // Native state 1 means the tunnel is up, state 3 means it failed
            listeners.add { newState ->
                when (newState) {
                    1 -> {
                        cont.resume(Result.success(Unit))
                        true
                    }

                    3 -> {
                        cont.resume(Result.failure(Exception("Failed to start VPN tunnel")))
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
            // The returned Long is not used; the result arrives only through the listener.
            startTunnel(mtu, parcelFileDescriptor.fd, proxyPort)
        }.also {
            logger.debug("Started VPN forwarder")
        }
    }

    suspend fun stop() {
        logger.debug("Stopping VPN forwarder")
        // Waits for state 0 only; any other state reported meanwhile leaves this listener in
        // place.
        suspendCancellableCoroutine<Unit> { cont ->
            // Native state 0 means the tunnel has stopped
            listeners.add { newState ->
                when (newState) {
                    0 -> {
                        cont.resume(Unit)
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
            stopTunnel()
            // Closed right after stopTunnel and before destroyTunnel, while the coroutine still
            // waits for state 0.
            parcelFileDescriptor.closeQuietly()
            destroyTunnel()
        }.also {
            logger.debug("Stopped VPN forwarder")
        }
    }
}
