package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * The whole filter configuration of a mode; applying it replaces the stored sources and manual
 * rules. Parcelable, so it travels as a Bundle extra and an AIDL argument.
 */
@Parcelize
data class RulesConfig(
    val sources: List<RulesSourceEntry>,
    val manual: List<RulesSourceEntry>,
): Parcelable
