package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Sealed, so when-expressions over it are exhaustive. Parcelable, as part of VpnSettings.
 */
sealed interface AppsList: Parcelable {
    @Parcelize
    data class Bypassed(val list: List<String>): AppsList
}
