/*
 * Collects the timeline of one proxied request into a single Bundle and sends it to a content
 * provider under the app's own authority. Each stage callback stores its time as a string under a
 * HistoryEntry key. Calling the same callback again overwrites that key. Only four callbacks send:
 * connection succeeded, connection failed, client response and response timed out. Each send
 * carries everything gathered so far under the same uuid, so one instance can send several times
 * with a growing set of fields.
 */
package co.gallevex.adblock.sdk.analytics

import android.content.Context
import android.os.Bundle
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.BLOCKED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.CLIENT_TO_PROXY_REQUEST
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.CONTENT_LENGTH
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.METHOD
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_CLIENT_RESPONSE
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_CONNECTION_FAILED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_CONNECTION_QUEUED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_CONNECTION_STARTED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_CONNECTION_SUCCEEDED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_PARSED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_REQUEST
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_REQUEST_SENT
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_RESOLUTION_FAILED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_RESOLUTION_STARTED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.PROXY_TO_SERVER_RESOLUTION_SUCCEEDED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.SERVER_TO_PROXY_RESPONSE
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.SERVER_TO_PROXY_RESPONSE_RECEIVED
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.SERVER_TO_PROXY_RESPONSE_TIMED_OUT
import co.gallevex.adblock.sdk.analytics.HistoryEntry.Companion.URL
import co.gallevex.adblock.sdk.rules.CheckResult

internal class ProxyAnalyticsHistory(
    private val context: Context,
    private val uuid: String,
    private val enabled: Boolean
) {
    private val authority = "content://${context.packageName}.adblock.sdk.vpn"
    /**
     * All callbacks on this instance share this Bundle and nothing clears it, so fields from every
     * earlier callback stay in each later send.
     */
    private val fields = Bundle()

    private fun save() {
        // When disabled, callbacks still fill fields, but nothing is sent.
        if (!enabled) return
        // Passes insertHistory as the method, the uuid as the string argument and the whole Bundle
        // as extras. The returned Bundle is ignored.
        context.contentResolver.call(authority.toUri(), "insertHistory", uuid, fields)
    }

    /**
     * Stores the HTTP method beside the start time, since no later callback records it.
     */
    fun clientToProxyRequest(time: Long, method: String) {
        fields.putAll(bundleOf(
            CLIENT_TO_PROXY_REQUEST to time.toString(),
            METHOD to method
        ))
    }

    fun proxyToServerConnectionStarted(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_CONNECTION_STARTED to time.toString()))
    }

    fun proxyToServerConnectionSucceeded(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_CONNECTION_SUCCEEDED to time.toString()))
        // The field is put before save, so this send includes this stage's time.
        save()
    }

    fun proxyToServerConnectionFailed(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_CONNECTION_FAILED to time.toString()))
        save()
    }

    fun proxyToServerResolutionSucceeded(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_RESOLUTION_SUCCEEDED to time.toString()))
    }

    fun proxyToServerConnectionQueued(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_CONNECTION_QUEUED to time.toString()))
    }

    fun proxyToServerResolutionStarted(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_RESOLUTION_STARTED to time.toString()))
    }

    fun proxyToServerResolutionFailed(time: Long) {
        // Unlike a connection failure, a resolution failure does not send. Its time goes out only
        // if a sending callback runs later.
        fields.putAll(bundleOf(PROXY_TO_SERVER_RESOLUTION_FAILED to time.toString()))
    }

    fun proxyToClientResponse(time: Long, contentLength: Long?) {
        fields.putAll(bundleOf(
            PROXY_TO_CLIENT_RESPONSE to time.toString(),
            CONTENT_LENGTH to contentLength?.toString()
        ))
        // If connection succeeded already sent, this is a second send with the same uuid, now also
        // carrying the response time and length.
        save()
    }

    fun serverToProxyResponse(time: Long) {
        fields.putAll(bundleOf(SERVER_TO_PROXY_RESPONSE to time.toString()))
    }

    fun proxyToServerRequestSent(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_REQUEST_SENT to time.toString()))
    }

    fun proxyToServerRequest(time: Long) {
        fields.putAll(bundleOf(PROXY_TO_SERVER_REQUEST to time.toString()))
    }

    fun serverToProxyResponseReceived(time: Long) {
        fields.putAll(bundleOf(SERVER_TO_PROXY_RESPONSE_RECEIVED to time.toString()))
    }

    fun serverToProxyResponseTimedOut(time: Long) {
        fields.putAll(bundleOf(SERVER_TO_PROXY_RESPONSE_TIMED_OUT to time.toString()))
        // Sends the record with the timeout time included and, like the other sending callbacks,
        // resends every earlier field as well.
        save()
    }

    /**
     * blocked holds the string form of shouldBlock, or null when no CheckResult is given; for
     * example, shouldBlock true stores "true". Nothing is sent here, so the url and blocked flag
     * go out only with a later sending callback.
     */
    fun proxyToServerParsed(time: Long, url: String, blocked: CheckResult?) {
        fields.putAll(bundleOf(
            PROXY_TO_SERVER_PARSED to time.toString(),
            URL to url,
            BLOCKED to blocked?.shouldBlock?.toString()
        ))
    }
}
