/*
 * Wraps an Intent for either the certificate extract or install step.
 */
package co.gallevex.adblock.sdk

import android.content.Intent

sealed interface CertData {
    class Extract(val intent: Intent): CertData
    class Install(val intent: Intent): CertData
}
