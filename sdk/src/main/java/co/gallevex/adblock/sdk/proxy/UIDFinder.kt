/*
 * Finds which app owns the TCP connection a proxied request came through, taking its endpoints
 * from the X-SOURCE, X-SOURCE-PORT, X-DEST and X-DEST-PORT headers. On Android Q and later the
 * owner UID comes from ConnectivityManager. Before Q, /proc/net/tcp and then /proc/net/tcp6 are
 * scanned for a row with the same four values. The UID is then mapped to a package name through
 * PackageManager, and the result is "" when there is none.
 */
package co.gallevex.adblock.sdk.proxy

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.system.OsConstants
import co.gallevex.adblock.sdk.Logger
import io.netty.handler.codec.http.FullHttpRequest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UIDFinder(
    private val connectivityManager: ConnectivityManager,
    private val packageManager: PackageManager,
) {
    private val logger = Logger.create("UIDFinder")

    fun find(httpObject: FullHttpRequest): String {
        val headers = httpObject.headers()

        // Stays 0 if the request has no headers object.
        var uid: Int = 0

        headers?.let {
            val sourceIp = headers["X-SOURCE"]
            // Ports are parsed as decimal; a missing or non-numeric header throws out of find.
            val sourcePort = headers["X-SOURCE-PORT"].toInt()
            val destIp = headers["X-DEST"]
            val destPort = headers["X-DEST-PORT"].toInt()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uid = connectivityManager.getConnectionOwnerUid(
                    OsConstants.IPPROTO_TCP,
                    InetSocketAddress(sourceIp, sourcePort),
                    InetSocketAddress(destIp, destPort),
                )
            } else {
                uid = findUidPreAndroidQ(sourceIp, sourcePort, destIp, destPort)
            }
        }

        val packageName = packageManager.getNameForUid(uid)

        logger.debug("UID: $uid name: $packageName")

        return packageName ?: ""
    }

    /**
     * Returns the UID from the first of the two files that has a matching row, or -1 when neither
     * file matches or exists.
     */
    fun findUidPreAndroidQ(
        srcIp: String,
        srcPort: Int,
        dstIp: String,
        dstPort: Int,
    ): Int {
        // Try IPv4
        val ipv4Uid = scanTcpFile("/proc/net/tcp", srcIp, srcPort, dstIp, dstPort)
        if (ipv4Uid != null) return ipv4Uid

        // Try IPv6
        val ipv6Uid = scanTcpFile("/proc/net/tcp6", srcIp, srcPort, dstIp, dstPort)
        if (ipv6Uid != null) return ipv6Uid

        return -1 // UID not found
    }

    /**
     * Rows with fewer than eight fields are skipped. Addresses are compared as text, so a match
     * needs the header IP in the same form hexToIp prints.
     */
    private fun scanTcpFile(path: String, srcIp: String, srcPort: Int, dstIp: String, dstPort: Int): Int? {
        val file = File(path)
        if (!file.exists()) return null

        val lines = file.readLines().drop(1) // skip the header line

        for (line in lines) {
            // Fields split on runs of whitespace: index 1 is local address:port, index 2 is remote
            // address:port and index 7 is the UID, as in the kernel's table layout.
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 8) continue

            val local = parts[1].split(":")
            val remote = parts[2].split(":")

            val (localIpHex, localPortHex) = local
            val (remoteIpHex, remotePortHex) = remote

            val localIp = hexToIp(localIpHex)
            val localPort = localPortHex.toInt(16)
            val remoteIp = hexToIp(remoteIpHex)
            // Ports are hex, e.g. 1F90 is 8080.
            val remotePort = remotePortHex.toInt(16)

            if (localIp == srcIp && localPort == srcPort &&
                remoteIp == dstIp && remotePort == dstPort
            ) {
                return parts[7].toInt() // UID
            }
        }
        return null
    }

    private fun hexToIp(hex: String): String {
        return when (hex.length) {
            8 -> {
                // E.g. 0100007F gives raw and 0xFF = 0x7F first, then 0, 0, 1, so the result is
                // 127.0.0.1.
                val raw = hex.toLong(16)
                listOf(raw and 0xFF, (raw shr 8) and 0xFF, (raw shr 16) and 0xFF, (raw shr 24) and 0xFF).joinToString(".")
            }
            32 -> {
                // IPv6
                val sb = StringBuilder()
                // Each 32-bit word is printed low byte first, like the IPv4 form: put its bytes
                // back in order, split the 32 digits into eight 4-digit groups joined by colons,
                // then getByName parses that literal into its canonical text (an IPv4-mapped
                // address gives its IPv4 text).
                val ordered = hex.chunked(8).joinToString("") { it.chunked(2).reversed().joinToString("") }
                for (i in 0 until 32 step 4) {
                    sb.append(ordered.substring(i, i + 4))
                    if (i < 28) sb.append(":")
                }
                val raw = sb.toString()
                // Convert to canonical form, falling back to the raw form
                InetAddress.getByName(raw).hostAddress ?: raw
            }
            else -> throw IllegalArgumentException("Unknown IP length: ${hex.length}")
        }
    }
}
