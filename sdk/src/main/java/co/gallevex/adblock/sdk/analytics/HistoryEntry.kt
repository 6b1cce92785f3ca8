/*
 * Defines the keys of a proxy history record, which is one uuid plus a Bundle of fields.
 * ProxyAnalyticsHistory writes each stage's timestamp into such a Bundle under these keys as a
 * string, along with the url, method, content length and blocked flag.
 */
package co.gallevex.adblock.sdk.analytics

import android.os.Bundle

/**
 * The Bundle's keys must be exactly the constant values below. They are the keys sent with the
 * content provider call, so changing a value changes the key that goes across.
 */
internal data class HistoryEntry(
    val uuid: String,
    val fields: Bundle
) {
    companion object {
        const val COLUMN_UUID = "uuid"
        const val CLIENT_TO_PROXY_REQUEST = "clientToProxyRequest"
        const val PROXY_TO_SERVER_CONNECTION_STARTED = "proxyToServerConnectionStarted"
        const val PROXY_TO_SERVER_CONNECTION_SUCCEEDED = "proxyToServerConnectionSucceeded"
        const val PROXY_TO_SERVER_CONNECTION_FAILED = "proxyToServerConnectionFailed"
        const val PROXY_TO_SERVER_RESOLUTION_SUCCEEDED = "proxyToServerResolutionSucceeded"
        const val PROXY_TO_SERVER_CONNECTION_QUEUED = "proxyToServerConnectionQueued"
        const val PROXY_TO_SERVER_RESOLUTION_STARTED = "proxyToServerResolutionStarted"
        const val PROXY_TO_SERVER_RESOLUTION_FAILED = "proxyToServerResolutionFailed"
        const val PROXY_TO_CLIENT_RESPONSE = "proxyToClientResponse"
        const val SERVER_TO_PROXY_RESPONSE = "serverToProxyResponse"
        const val PROXY_TO_SERVER_REQUEST_SENT = "proxyToServerRequestSent"
        const val PROXY_TO_SERVER_REQUEST = "proxyToServerRequest"
        const val SERVER_TO_PROXY_RESPONSE_RECEIVED = "serverToProxyResponseReceived"
        const val SERVER_TO_PROXY_RESPONSE_TIMED_OUT = "serverToProxyResponseTimedOut"
        const val CONTENT_LENGTH = "contentLength"
        const val BLOCKED = "blocked"
        const val URL = "url"
        const val PROXY_TO_SERVER_PARSED = "proxyToServerParsed"
        const val METHOD = "method"
    }
}
