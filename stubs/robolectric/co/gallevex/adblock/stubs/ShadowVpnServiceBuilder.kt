package co.gallevex.adblock.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the VPN device under Robolectric, where the real builder throws on string addresses
 * and app lists (no system services) and establish() gives null. establish() hands out the read
 * end of ParcelFileDescriptor.createPipe() (under Robolectric a file written at the other end) as
 * the tun; its write end stays in [tunWriter] so a run can push bytes into the tun. Addresses and
 * routes are accepted and dropped; other settings stay with the real builder.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    /**
     * The real check asks the system's package service, which Robolectric lacks; here every
     * package passes, so addDisallowedApplication keeps its own logic.
     */
    @Implementation
    fun verifyApp(packageName: String) = Unit

    /**
     * Gives a new tun (closing the previous one's write end), or null once after [failNext] is set.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (failNext) {
            failNext = false
            return null
        }
        val (tun, writer) = ParcelFileDescriptor.createPipe()
        tunWriter?.close()
        tunWriter = writer
        return tun
    }

    companion object {
        /** Write end of the latest tun: bytes written here are what the forwarder reads. */
        @Volatile
        var tunWriter: ParcelFileDescriptor? = null

        /** When set, the next establish() gives no tun, as a device that refuses the VPN. */
        @Volatile
        var failNext = false
    }
}
