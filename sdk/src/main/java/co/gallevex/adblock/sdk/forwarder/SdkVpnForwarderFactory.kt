/*
 * Creates one SdkVpnForwarder per call, sharing one SocketProtector; each new forwarder creates
 * its own native tunnel in its constructor.
 */
package co.gallevex.adblock.sdk.forwarder

import android.os.ParcelFileDescriptor

internal class SdkVpnForwarderFactory(
    private val socketProtector: SocketProtector
) {
    fun create(fileDescriptor: ParcelFileDescriptor, proxyPort: Int): SdkVpnForwarder {
        return SdkVpnForwarder(
            socketProtector = socketProtector,
            parcelFileDescriptor = fileDescriptor,
            proxyPort = proxyPort
        )
    }
}
