package co.gallevex.adblock.sdk

/**
 * The SDK's failure type. Serializable like every Throwable, so ExceptionContainer can carry it,
 * message and cause included, across a binder.
 */
open class AdBlockException(message: String?, cause: Throwable?): Exception(message, cause) {
    companion object {
        /**
         * Returns throwable itself when it is an AdBlockException, else one wrapping it with its
         * message.
         */
        fun cast(throwable: Throwable): AdBlockException =
            throwable as? AdBlockException ?: AdBlockException(throwable.message, throwable)
    }
}

/**
 * No port in the proxy's range could be bound; cause is the last port's failure.
 */
class ProxyStartFailedException(cause: Throwable?): AdBlockException("Failed to start proxy server", cause)
