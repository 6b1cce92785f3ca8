package co.gallevex.adblock.sdk.proxy

import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion

/**
 * A blocked request gets a 403 whose body is only a comment, so content loaded as script or style
 * does nothing.
 */
class BlockResponse(
    val url: String,
    val size: Long,
    val rules: List<String>,
    val ids: List<String>,
) : DefaultFullHttpResponse(
    HttpVersion.HTTP_1_1,
    HttpResponseStatus.FORBIDDEN,
    "/* Blocked */".toByteArray().let { Unpooled.wrappedBuffer(it) },
) {
    init {
        // Tells the client not to reuse this connection after the block.
        headers().add(HttpHeaderNames.CONNECTION, "close")
        headers()["Blocked"] = "1"
    }
}
