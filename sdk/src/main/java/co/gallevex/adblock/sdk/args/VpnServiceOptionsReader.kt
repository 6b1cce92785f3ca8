/*
 * Keeps the VPN options as a single Gson JSON string under the "vpn:options" preference, and
 * returns built-in defaults until something has been saved.
 */
package co.gallevex.adblock.sdk.args

import co.gallevex.adblock.sdk.SdkPrefs
import com.google.gson.Gson

internal class VpnServiceOptionsReader constructor(
    private val gson: Gson,
    private val sdkPrefs: SdkPrefs
) {

    private val vpnServiceOptionsPref = sdkPrefs.string("vpn:options")

    suspend fun readOptions(): VpnServiceOptions {
        val json = vpnServiceOptionsPref.get("")
        // An empty string means nothing has been saved yet, so the defaults apply: metered true,
        // history off, no MITM apps and no app list.
        return if (json.isNotEmpty()) {
            gson.fromJson(json, VpnServiceOptions::class.java)
        } else {
            VpnServiceOptions(
                mitmApps = listOf(),
                metered = true,
                trackHistory = false,
                appsList = null
            )
        }
    }

    /**
     * Overwrites the whole stored object, so callers must pass the complete options rather than a
     * change.
     */
    suspend fun updateOptions(options: VpnServiceOptions) {
        val json = gson.toJson(options)
        vpnServiceOptionsPref.save(json)
    }

}
