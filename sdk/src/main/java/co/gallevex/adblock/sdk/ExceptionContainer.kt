/*
 * Carries an AdBlockException inside a Parcel using the Parcelize-generated implementation.
 */
package co.gallevex.adblock.sdk

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
internal class ExceptionContainer(var exception: AdBlockException): Parcelable {
    fun exception() = exception
}
