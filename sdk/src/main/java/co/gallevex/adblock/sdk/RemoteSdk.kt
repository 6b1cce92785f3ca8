/*
 * Gives coroutine code access to the VPN service over its AIDL binder. One-shot calls bind the
 * service and make the call on dispatcher. They return the binder's answer, except start and stop,
 * which suspend until the service's completion callback fires. The three listen flows wrap binder
 * listener stubs in callbackFlow. Each registration is kept in onConnect, so the init hook runs it
 * again whenever the service connects, and it is removed once the collector stops. Event bundles
 * are decoded with the key names that ServiceDelegateImpl defines.
 */
package co.gallevex.adblock.sdk

import android.os.Bundle

import androidx.core.os.bundleOf

import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_ERROR
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_IDS
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_IDX
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_RULES
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_SIZE
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_TOTAL
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.DATA_URL
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.EVENT_DOWNLOAD_IDLE
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.EVENT_DOWNLOAD_LOADING
import co.gallevex.adblock.sdk.ServiceDelegateImpl.Companion.EVENT_URL_BLOCKED
import co.gallevex.adblock.sdk.rules.CheckResult

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The client side of the VPN service. Calls wait for the bound IVpnControlService and run on
 * dispatcher; listeners stay registered across service restarts while they are collected.
 */
class RemoteSdk internal constructor(
    private val remoteService: RemoteService,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Registrations of the flows being collected, run again on every new connection.
     */
    private val onConnect = CopyOnWriteArrayList<(IVpnControlService) -> Unit>()

    /**
     * Nothing is done on disconnect: onConnect keeps its entries, so the next connection registers
     * every active listener again.
     */
    init {
        // Each registration runs inside runCatching, so one that throws (for example a
        // RemoteException) does not keep the others from registering.
        remoteService.configure({ service -> onConnect.forEach { runCatching { it(service) } } }, {})
    }

    /**
     * Completes when the service's callback answers, failing with its exception on onError.
     */
    suspend fun start(settings: VpnSettings): Result<Unit> = complete { service, callback ->
        service.start(bundleOf("vpn:options" to settings), callback)
    }

    /**
     * Takes the same path as start: the Result fails when binding fails or the service answers
     * with onError.
     */
    suspend fun stop(): Result<Unit> = complete { service, callback -> service.stop(callback) }

    suspend fun getState(): Result<AdBlockVpnState> = withContext(dispatcher) {
        // A bind failure, or an exception from reading state over the binder, comes back as a
        // failed Result.
        runCatching { remoteService.bind().getOrThrow().state }
    }

    suspend fun shouldBlock(url: String): CheckResult? = withContext(dispatcher) {
        // Unlike getState, a bind failure is thrown here rather than wrapped. The result is null
        // when the service returns no bundle for url.
        remoteService.bind().getOrThrow().shouldBlock(url)?.let { CheckResult.fromBundle(it) }
    }

    suspend fun applyFilters(config: RulesConfig) {
        // There is no completion callback, so this returns as soon as the binder call does; a bind
        // failure is thrown to the caller.
        withContext(dispatcher) { remoteService.bind().getOrThrow().filtersApply(config) }
    }

    suspend fun loadFilters(force: Boolean) {
        // force is passed through to the service as is.
        withContext(dispatcher) { remoteService.bind().getOrThrow().filtersPreload(force) }
    }

    fun listenStateChanges(): Flow<AdBlockVpnState> = callbackFlow {
        val listener = object : IRemoteVpnStateListener.Stub() {
            override fun onStateChanged(state: AdBlockVpnState?) {
                // Null states are dropped. trySend never blocks the binder thread, and its value
                // is lost if the flow's buffer is full.
                state?.let { trySend(it) }
            }
        }
        // Because of flowOn, this registration and the awaitClose cleanup run on dispatcher.
        listen({ it.startListenState(listener) }, { it.stopListenState(listener) })
    }.flowOn(dispatcher)

    fun listenTrafficStats(): Flow<TrafficData> = callbackFlow {
        val listener = object : IRemoteTrafficListener.Stub() {
            override fun onTrafficStats(rx: Long, tx: Long) {
                trySend(TrafficData(rx, tx))
            }
        }
        listen({ it.startListenTraffic(listener) }, { it.stopListenTraffic(listener) })
    }.flowOn(dispatcher)

    /**
     * Turns the service's EVENT_ bundles back into events; unknown names are skipped.
     */
    fun listenProxyEvents(): Flow<AdBlockEvent> = callbackFlow {
        val listener = object : IRemoteEventListener.Stub() {
            override fun onEvent(name: String?, data: Bundle?) {
                // A null bundle decodes as empty, so every field falls back to its default in
                // toEvent.
                toEvent(name, data ?: Bundle.EMPTY)?.let { trySend(it) }
            }
        }
        listen({ it.startListenEvents(listener) }, { it.stopListenEvents(listener) })
    }.flowOn(dispatcher)

    private suspend fun complete(
        call: (IVpnControlService, IRemoteCompletableCallback) -> Unit,
    ): Result<Unit> = withContext(dispatcher) {
        runCatching {
            val service = remoteService.bind().getOrThrow()
            // Suspends until the callback resumes it; if the service never calls back, only
            // cancelling the caller ends the wait.
            suspendCancellableCoroutine { cont ->
                call(service, object : IRemoteCompletableCallback.Stub() {
                    override fun onComplete() = cont.resume(Unit)

                    // A null container still fails the call, with a generic AdBlockException.
                    override fun onError(ec: ExceptionContainer?) = cont.resumeWithException(
                        ec?.exception() ?: AdBlockException("Unknown error", null)
                    )
                })
            }
        }
    }

    /**
     * Registers now if connected and on every later connection (a double registration replaces
     * the first); unregisters when the collector stops.
     */
    private suspend fun ProducerScope<*>.listen(
        register: (IVpnControlService) -> Unit,
        unregister: (IVpnControlService) -> Unit,
    ) {
        // Added before the direct call, so a connection that arrives in between still registers
        // this listener. The double registration this can cause replaces the first one.
        onConnect += register
        remoteService.doIfServiceAvailable(register)
        awaitClose {
            onConnect -= register
            // The unregister call is sent only while the service is bound.
            remoteService.doIfServiceAvailable(unregister)
        }
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun toEvent(name: String?, data: Bundle): AdBlockEvent? = when (name) {
        // Missing fields fall back: url to "", size to 0, and rules or ids that are absent or not
        // a List to empty lists.
        EVENT_URL_BLOCKED -> AdBlockEvent.UrlBlocked(
            url = data.getString(DATA_URL) ?: "",
            size = data.getLong(DATA_SIZE),
            rules = data.getSerializable(DATA_RULES) as? List<String> ?: emptyList(),
            ids = data.getSerializable(DATA_IDS) as? List<String> ?: emptyList(),
        )
        // The error is null both when the download ended without one and when the extra is absent
        // or not a Throwable.
        EVENT_DOWNLOAD_IDLE -> AdBlockEvent.DownloadState.Idle(data.getSerializable(DATA_ERROR) as? Throwable)
        // A missing index or total reads as 0.
        EVENT_DOWNLOAD_LOADING -> AdBlockEvent.DownloadState.Loading(data.getInt(DATA_IDX), data.getInt(DATA_TOTAL))
        else -> null
    }
}
