/*
 * Adapts a RemoteServiceSource bound to TunnelingVpnService to the RemoteService interface,
 * turning the IBinder into a proxy with IVpnControlService.Stub.asInterface. Connect and
 * disconnect events are logged and then passed to callbacks that configure sets. bind and the
 * availability helpers delegate straight to the source.
 */
package co.gallevex.adblock.sdk

import android.app.Service
import android.content.Context
import android.os.IBinder

internal class RemoteServiceImpl(context: Context): RemoteService {

    /**
     * The source holds references to the two private handlers, not to the callbacks themselves, so
     * each event uses whatever callback configure last set.
     */
    private val remoteServiceSource: RemoteServiceSource<IVpnControlService> = RemoteServiceSource
    .newBuilder(context, object : RemoteServiceSource.RemoteServiceMapper<IVpnControlService> {
        override fun map(binder: IBinder) = IVpnControlService.Stub.asInterface(binder)
        override val service: Class<out Service> = TunnelingVpnService::class.java
    })
    .actionOnConnect(::onConnectedToService)
    .actionOnDisconnect(::onServiceDisconnected)
    .build()

    private fun onConnectedToService(vpnControlService: IVpnControlService) {
        logger.verbose("onConnectedToService")
        onConnectAction.invoke(vpnControlService)
    }

    private fun onServiceDisconnected(vpnControlService: IVpnControlService) {
        logger.verbose("onServiceDisconnected")
        onDisconnectAction.invoke(vpnControlService)
    }

    /**
     * This replaces both callbacks. Events that arrive before the first call reach the no-op
     * defaults.
     */
    override fun configure(onConnectAction: (IVpnControlService) -> Unit, onDisconnectAction: (IVpnControlService) -> Unit) {
        this.onConnectAction = onConnectAction
        this.onDisconnectAction = onDisconnectAction
    }

    override suspend fun bind() = remoteServiceSource.bind()
    override fun <K: Any> getIfServiceAvailable(defaultValue: K, function: (IVpnControlService) -> K): K = remoteServiceSource.getIfServiceAvailable(defaultValue, function)

    override fun doIfServiceAvailable(consumer: (IVpnControlService) -> Unit) = remoteServiceSource.doIfServiceAvailable(consumer)

    /**
     * These defaults are no-ops, so events are silently dropped until configure runs.
     */
    private var onConnectAction: (IVpnControlService) -> Unit = {}
    private var onDisconnectAction: (IVpnControlService) -> Unit = {}

    private val logger = Logger.create("RemoteService")
}
