package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * A source URL (or known list id) or a manual rule, and whether it is in use.
 */
@Parcelize
data class RulesSourceEntry(
    val rule: String,
    val enabled: Boolean,
): Parcelable
