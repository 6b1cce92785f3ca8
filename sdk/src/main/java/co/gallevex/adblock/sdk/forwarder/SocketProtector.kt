/*
 * A single-method interface, so a lambda over a socket fd can implement it.
 */
package co.gallevex.adblock.sdk.forwarder

fun interface SocketProtector {
    fun protect(fd: Int): Boolean
}
