package co.gallevex.adblock.sdk

import android.os.Bundle
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Options for AdBlockVpn.start. HTTPS is intercepted only for the packages in mitmApps; extras
 * may hold AdBlockVpn.EXTRA_SETTINGS_TRACK_HISTORY. The defaults match the service's own: no MITM
 * apps, metered, no history, no apps list.
 */
@Parcelize
data class VpnSettings(
    val mitmApps: List<String> = emptyList(),
    val metered: Boolean = true,
    val extras: Bundle = Bundle(),
    val appsList: AppsList? = null,
): Parcelable
