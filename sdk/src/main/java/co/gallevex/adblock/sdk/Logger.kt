package co.gallevex.adblock.sdk

import android.util.Log

/**
 * Tagged logging for the SDK. Every line goes through logDelegate, which writes to
 * android.util.Log unless the host app replaces it.
 */
class Logger private constructor(private val tag: String) {

    /**
     * message is a printf-style format when args are given, and is used as it is otherwise.
     */
    fun verbose(message: String, vararg args: Any?) = log(Log.VERBOSE, message, args)

    fun debug(message: String, vararg args: Any?) = log(Log.DEBUG, message, args)

    fun warning(message: String, vararg args: Any?) = log(Log.WARN, message, args)

    fun error(throwable: Throwable?, message: String) = logDelegate.log(Log.ERROR, throwable, tag, message)

    private fun log(priority: Int, message: String, args: Array<out Any?>) {
        logDelegate.log(priority, null, tag, if (args.isEmpty()) message else message.format(*args))
    }

    fun interface LogDelegate {
        fun log(priority: Int, throwable: Throwable?, tag: String, message: String)
    }

    companion object {
        var logDelegate: LogDelegate = LogDelegate { priority, throwable, tag, message ->
            Log.println(priority, tag, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
        }

        fun create(tag: String): Logger = Logger(tag)
    }
}
