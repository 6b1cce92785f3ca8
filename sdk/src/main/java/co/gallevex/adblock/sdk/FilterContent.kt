package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * One filter list of a mode: its id (a source URL or "manual"), the path of its rule file (empty
 * when nothing was downloaded yet) and whether it is enabled. Parcelable, so arrays of it travel
 * in the list provider's Bundles.
 */
@Parcelize
data class FilterContent(
    val id: String,
    val content: String,
    val enabled: Boolean,
): Parcelable
