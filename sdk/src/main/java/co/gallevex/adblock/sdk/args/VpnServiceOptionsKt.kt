/*
 * Named value for AppsListOptions.mode, where zero marks the bypass mode.
 */
package co.gallevex.adblock.sdk.args

const val APP_LIST_MODE_BYPASS = 0
