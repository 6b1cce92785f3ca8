/*
 * Exposes the public entry point to the ad-blocking VPN. It forwards VPN start and stop, state
 * queries, URL checks and filter loading to a RemoteSdk, and certificate work to a CertRepository,
 * logging each outcome. A single instance lives in the companion object: the internal init must
 * run before get, which otherwise throws. Certificate and URL calls run on the IO dispatcher and
 * catch exceptions with runCatching, while filter calls pass exceptions straight through.
 */
package co.gallevex.adblock.sdk

import android.annotation.SuppressLint
import android.net.Uri

import co.gallevex.adblock.sdk.analytics.AnalyticsImpl
import co.gallevex.adblock.sdk.cert.CertRepository
import co.gallevex.adblock.sdk.rules.CheckResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

/**
 * AdBlockVpn provides functionality for managing ad blocking.
 *
 */
public class AdBlockVpn internal constructor(
    private val remoteSdk: RemoteSdk,
    private val certRepository: CertRepository,
    private val analytics: AnalyticsImpl,
) {
    private val logger = Logger.create("AdBlockVpn")

    /**
     * Returns the same AnalyticsImpl passed to the constructor, exposed only as the public
     * Analytics type.
     */
    public fun getAnalytics(): Analytics = analytics

    /**
     * Starts the ad blocking VPN with the given filter settings.
     *
     * @param settings The VPN filter settings.
     */
    public suspend fun start(settings: VpnSettings = VpnSettings()): Result<Unit> {
        logger.debug("Starting VPN with filter settings: %s", settings)
        // onFailure and onSuccess only log and return the same Result, so the caller gets the
        // RemoteSdk outcome unchanged.
        return remoteSdk.start(settings).onFailure {
            logger.error(it, "Failed to start VPN")
        }.onSuccess {
            logger.debug("VPN started successfully")
        }
    }

    public suspend fun stop(): Result<Unit> {
        logger.debug("Stopping VPN")
        return remoteSdk.stop().onFailure {
            logger.error(it, "Failed to stop VPN")
        }.onSuccess {
            logger.debug("VPN stopped successfully")
        }
    }

    public suspend fun getState(): Result<AdBlockVpnState> {
        return remoteSdk.getState().onFailure {
            logger.error(it, "Failed to get VPN state")
        }.onSuccess {
            logger.debug("Current VPN state: %s", it)
        }
    }

    public fun listenStateChanges(): Flow<AdBlockVpnState> {
        return remoteSdk.listenStateChanges().onEach {
            logger.debug("VPN state changed: %s", it)
        }
    }

    public fun isCertificateInstalled(): Boolean {
        // Runs synchronously on the caller's thread, unlike the other certificate methods, which
        // switch to the IO dispatcher.
        val isInstalled = certRepository.checkCertificate()
        logger.verbose("Certificate installed: %s", isInstalled)
        return isInstalled
    }

    public suspend fun requestInstallCertificate(): Result<CertData> {
        // Certificate generation and installation run on the IO dispatcher, and any exception they
        // throw becomes a failed Result instead of propagating to the caller.
        return withContext(Dispatchers.IO) {
            logger.debug("Requesting certificate installation")
            runCatching {
                val cert = certRepository.generateCertificate()
                // The freshly generated certificate goes straight to installation, and the
                // CertData that installCertificate returns becomes the success value.
                certRepository.installCertificate(cert)
            }.onFailure {
                logger.error(it, "Failed to install certificate")
            }.onSuccess {
                logger.debug("Certificate installation requested successfully: %s", it)
            }
        }
    }

    public suspend fun certificateExtracted(uri: Uri): Result<Unit> {
        return withContext(Dispatchers.IO) {
            logger.debug("Notifying certificate extracted from URI: %s", uri)
            runCatching {
                certRepository.certificateExtracted(uri)
            }.onFailure {
                logger.error(it, "Failed to process extracted certificate")
            }.onSuccess {
                logger.debug("Certificate extracted and processed successfully")
            }
        }
    }

    public suspend fun checkUrl(value: String): CheckResult? {
        return withContext(Dispatchers.IO) {
            logger.debug("Checking URL: %s", value)
            runCatching {
                remoteSdk.shouldBlock(value)
            }.onFailure {
                logger.error(it, "Failed to check URL")
            }.onSuccess {
                logger.debug("URL check result: %s", it)
            }.getOrNull()
        }
    }

    public suspend fun filtersApply(config: RulesConfig) {
        // Unlike the certificate and URL methods, exceptions from the filter calls are not caught
        // here and reach the caller.
        remoteSdk.applyFilters(config)
    }

    public suspend fun filtersPreload(force: Boolean) {
        remoteSdk.loadFilters(force)
    }

    public companion object {
        public const val EXTRA_SETTINGS_TRACK_HISTORY: String = "EXTRA_SETTINGS_TRACK_HISTORY"

        /**
         * Holds the single shared AdBlockVpn, and each init call replaces any earlier instance.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AdBlockVpn? = null

        internal fun init(
            remoteSdk: RemoteSdk,
            certRepository: CertRepository,
            analytics: AnalyticsImpl,
        ) {
            instance = AdBlockVpn(
                remoteSdk = remoteSdk,
                certRepository = certRepository,
                analytics = analytics,
            )
        }

        public fun get(): AdBlockVpn {
            // Throws IllegalStateException until init has stored an instance.
            return instance ?: throw IllegalStateException(
                "AdBlockExtension is not initialized, call init(context) method first."
            )
        }
    }
}
