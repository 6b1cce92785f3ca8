/*
 * Gson-mapped list of app entries with an integer mode, nested inside the VPN options.
 */
package co.gallevex.adblock.sdk.args

import com.google.gson.annotations.SerializedName

data class AppsListOptions(

    @SerializedName("list")
    val list: List<String>,

    @SerializedName("mode")
    val mode: Int
)
