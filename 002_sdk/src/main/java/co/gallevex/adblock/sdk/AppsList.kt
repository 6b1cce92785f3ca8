package co.gallevex.adblock.sdk

/**
 * Sealed, so when-expressions over it are exhaustive.
 */
sealed interface AppsList {
    data class Bypassed(val list: List<String>): AppsList
}
