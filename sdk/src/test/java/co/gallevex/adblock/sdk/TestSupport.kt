package co.gallevex.adblock.sdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * A local HTTP server for the tests: answers each path in [files] with 200 and its text, anything
 * else with 404, and counts the requests per path. Port 18080 is the one gallevex_default_base_url
 * names.
 */
class ListServer(val files: MutableMap<String, String>, port: Int = 0) : AutoCloseable {
    val hits = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits += path
            val body = files[path]?.toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/**
 * Collects a flow in the background; [await] waits until a collected item matches.
 */
class Recorder<T>(flow: Flow<T>) : AutoCloseable {
    val items = CopyOnWriteArrayList<T>()
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        scope.launch { flow.collect { items += it } }
        // The listener reaches the service asynchronously.
        Thread.sleep(300)
    }

    fun await(timeoutMs: Long = 15_000, predicate: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            items.firstOrNull(predicate)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Nothing matched in $items")
    }

    override fun close() = scope.cancel()
}
