/*
 * Gson-mapped VPN service settings; the SerializedName keys fix the stored JSON format, so
 * properties can be renamed safely.
 */
package co.gallevex.adblock.sdk.args

import com.google.gson.annotations.SerializedName

data class VpnServiceOptions(

    @SerializedName("mitmApps")
    val mitmApps: List<String>,

    @SerializedName("metered")
    val metered: Boolean,

    @SerializedName("trackHistory")
    val trackHistory: Boolean,

    @SerializedName("apps")
    val appsList: AppsListOptions?
)
