package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Parcelable so the state can cross a binder boundary.
 */
@Parcelize
enum class AdBlockVpnState: Parcelable {
    /**
     * The current state is unknown.
     */
    UNKNOWN,

    /**
     * AdBlock Vpn is currently in Idle state
     */
    IDLE,

    /**
     * AdBlock Vpn is currently starting
     */
    STARTING,

    /**
     * AdBlock Vpn is started
     */
    STARTED,

    /**
     * AdBlock Vpn is currently stopping
     */
    STOPPING
}
