package co.gallevex.adblock.example

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import co.gallevex.adblock.list.AdBlockListProvider
import co.gallevex.adblock.sdk.AdBlockExtensionProvider
import co.gallevex.adblock.sdk.AdBlockVpnProvider
import co.gallevex.adblock.sdk.ContentBlockerProvider
import co.gallevex.adblock.sdk.TunnelingVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, which Android does for an app that embeds the SDK: it creates the SDK's
 * providers from its manifest and, when the SDK binds TunnelingVpnService, creates the service and
 * hands its binder over. Robolectric creates providers only on first use and never creates a bound
 * service, so this does both. The VPN device is ShadowVpnServiceBuilder (stubs/).
 */
class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<TunnelingVpnService>

    /** The binder that TunnelingVpnService returned to bindService. */
    lateinit var binder: IBinder
        private set

    fun start(): AndroidHost {
        val pkg = app.packageName
        // As on Android, unbindService calls no onServiceDisconnected. Robolectric's default posts
        // one, which a late unbind of the SDK's from the test before would deliver in this one.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        Robolectric.setupContentProvider(AdBlockListProvider::class.java, "$pkg.adblock.list.provider")
        service = Robolectric.buildService(TunnelingVpnService::class.java).create()
        binder = service.get().onBind(Intent(app, TunnelingVpnService::class.java))!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TunnelingVpnService::class.java), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        Robolectric.setupContentProvider(AdBlockVpnProvider::class.java, "$pkg.adblock.sdk.vpn")
        Robolectric.setupContentProvider(AdBlockExtensionProvider::class.java, "$pkg.adblock.sdk.extension")
        Robolectric.setupContentProvider(ContentBlockerProvider::class.java, "$pkg.contentBlocker.contentProvider")
        return this
    }

    /** Waits up to 10 s for the work that the SDK starts with: the bind to the service and the extension's first refresh. */
    fun awaitStartWork() {
        val end = System.currentTimeMillis() + 10_000
        while ((shadowOf(app).boundServiceConnections.isEmpty() || shadowOf(app).broadcastIntents.size < 3) &&
            System.currentTimeMillis() < end
        ) Thread.sleep(20)
    }

    /**
     * Android destroys the service when the app's process ends, and ends the SDK's threads with it.
     * Robolectric keeps those threads for the next test, so the SDK's start work is let finish first.
     */
    fun stop() {
        awaitStartWork()
        service.destroy()
    }
}
