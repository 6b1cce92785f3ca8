/*
 * Keeps one Android bound-service connection alive and hands the service, converted from its
 * binder by the mapper, to callers. A state flow holds the connection: null means unbound, a
 * success holding null means bound but not yet delivered, and a success holding a value is the
 * usable service. A collector started at construction rebinds whenever the state turns null, and
 * the ServiceConnection callbacks fill or clear the state and run the connect and disconnect
 * actions. Callers either suspend in bind until a service is present or use the non-suspending
 * accessors, which fall back when none is.
 */
package co.gallevex.adblock.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/**
 * The constructor is private, so instances come only from Builder, usually reached through
 * newBuilder.
 */
class RemoteServiceSource<T : Any> private constructor(
    private val context: Context,
    private val mapper: RemoteServiceMapper<T>,
    private val actionOnConnect: (T) -> Unit,
    private val actionOnDisconnect: (T) -> Unit,
) {
    private val logger = Logger.create("RemoteServiceSource")
    private val scope = CoroutineScope(Dispatchers.IO)

    private val extras = Bundle()
    private val mutex = Mutex()
    /**
     * Stays true until the first onServiceConnected, so only intents built before any service was
     * delivered carry "initial" = true.
     */
    private var initial = true

    private val serviceConnection = MutableStateFlow<Result<T?>?>(null)

    private val connectionObj = object : ServiceConnection {
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            logger.debug("onBindingDied: $name")
            // getAndUpdate clears the state and returns what it held in one step, so the
            // disconnect action gets the service that was lost. The null it stores wakes the init
            // collector, which rebinds. A placeholder holds no service, so no action runs.
            val obj = serviceConnection.getAndUpdate { null }?.getOrNull()
            obj?.let { actionOnDisconnect.invoke(it) }
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            logger.debug("onServiceConnected: $name")
            initial = false
            val result = mapper.map(service)
            // Replaces the placeholder with the mapped service, so the following
            // doIfServiceAvailable finds it and runs actionOnConnect on it, with any exception
            // swallowed.
            serviceConnection.update { Result.success(result) }

            doIfServiceAvailable(actionOnConnect)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            logger.debug("onServiceDisconnected: $name")

            val obj = serviceConnection.getAndUpdate { null }?.getOrNull()
            obj?.let { actionOnDisconnect.invoke(it) }
        }
    }

    init {
        scope.launch {
            serviceConnection.collectLatest {
                if (it == null) {
                    logger.debug("Service connection is null, attempting to bind")

                    // Unregisters any earlier binding of the same connection object before binding
                    // again. runCatching absorbs the IllegalArgumentException Android throws when
                    // the connection is not registered, as on the first pass.
                    runCatching { context.unbindService(connectionObj) }

                    var connected: Boolean
                    val intent = Intent(context, mapper.service).let {
                        val bundle = Bundle().apply {
                            putBoolean("initial", initial)
                        }
                        it.putExtras(bundle)
                    }
                    // Retries every 2000 ms. collectLatest cancels this loop inside delay as soon
                    // as the state changes again.
                    while (isActive) {
                        connected = context.bindService(intent, connectionObj, Context.BIND_AUTO_CREATE)

                        if (connected) {
                            logger.verbose("Service bound successfully")
                            // Non-null placeholder until onServiceConnected delivers the service; a
                            // service it delivered already, during bindService, is kept.
                            serviceConnection.update { it ?: Result.success(null) }
                            break
                        } else {
                            logger.verbose("Service bind failed, retrying in 2 seconds")
                            delay(2000)
                        }
                    }
                } else {
                    logger.verbose("Service connection is active")
                }
            }
        }
    }

    suspend fun bind(startExtras: Bundle = Bundle.EMPTY): Result<T> {
        return mutex.withLock {
            // Extras accumulate across calls, and a later call overwrites an earlier value under
            // the same key.
            extras.putAll(startExtras)

            // Fast path: a delivered service returns at once. A placeholder gives null here and
            // falls through to waiting.
            serviceConnection.value?.getOrNull()?.let {
                return@withLock Result.success(it)
            }

            logger.debug("Waiting for service to become available")
            // The mutex stays held while this suspends, so later bind callers queue until this one
            // resumes or is cancelled.
            suspendCancellableCoroutine<Result<T>> { cont ->
                val waiter = scope.launch {
                    serviceConnection.collectLatest {
                        val service = serviceConnection.value?.getOrNull()
                        if (service != null) {
                            logger.debug("Service is now available, resuming coroutine")
                            if (cont.isActive) cont.resume(Result.success(service))
                            // The wait is over, so this collector ends too.
                            cancel()
                        } else {
                            logger.debug("Service still not available, continuing to wait")
                        }
                    }
                }
                // A caller that stops waiting takes its collector with it.
                cont.invokeOnCancellation { waiter.cancel() }
            }
        }
    }

    /**
     * Returns defaultValue when no service is delivered, when function throws, or when function
     * itself returns null; for example, with K = String? and a function that returns null, the
     * caller gets defaultValue.
     */
    fun <K> getIfServiceAvailable(defaultValue: K, function: T.() -> K): K {
        return runCatching {
            serviceConnection.value?.getOrNull()?.let(function)
        }.getOrNull() ?: defaultValue
    }

    /**
     * Does nothing when no service is delivered, and swallows any exception the action throws.
     */
    fun doIfServiceAvailable(action: T.() -> Unit) {
        runCatching {
            serviceConnection.value?.getOrNull()?.let(action)
        }
    }

    /**
     * map turns the binder from onServiceConnected into T, and service names the class that the
     * explicit bind intent targets.
     */
    interface RemoteServiceMapper<T : Any> {
        fun map(binder: IBinder): T
        val service: Class<out Service>
    }

    class Builder<T : Any>(private val context: Context, private val mapper: RemoteServiceMapper<T>) {
        /**
         * Both actions default to no-ops, so either setter may be skipped before build.
         */
        private var actionOnDisconnect: T.() -> Unit = {}
        private var actionOnConnect: T.() -> Unit = {}

        fun actionOnDisconnect(consumer: (T) -> Unit): Builder<T> {
            this.actionOnDisconnect = consumer

            return this
        }

        fun actionOnConnect(consumer: (T) -> Unit): Builder<T> {
            this.actionOnConnect = consumer

            return this
        }

        fun build(): RemoteServiceSource<T> {
            return RemoteServiceSource(context, mapper, actionOnConnect, actionOnDisconnect)
        }
    }

    companion object {
        fun <T : Any> newBuilder(context: Context, mapper: RemoteServiceMapper<T>): Builder<T> {
            return Builder(context, mapper)
        }
    }
}
