package co.gallevex.adblock.sdk

/**
 * Sealed, so when-expressions over the events are exhaustive.
 */
sealed interface AdBlockEvent {
    /**
     * The proxy answered url with a block; rules are the matching rules, ids their lists.
     */
    data class UrlBlocked(
        val url: String,
        val size: Long,
        val rules: List<String>,
        val ids: List<String>,
    ): AdBlockEvent

    sealed interface DownloadState: AdBlockEvent {
        /**
         * Loading has ended; error is the failure that stopped it, or null.
         */
        data class Idle(val error: Throwable?): DownloadState

        /**
         * List idx (zero-based) of total is about to load.
         */
        data class Loading(val idx: Int, val total: Int): DownloadState
    }
}
