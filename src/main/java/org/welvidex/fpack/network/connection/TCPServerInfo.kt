/*
 * Describes a TCP server by host and port, compared by value so equal addresses match in sets and
 * maps.
 */
package org.welvidex.fpack.network.connection

import java.net.InetSocketAddress

class TCPServerInfo {
    private var port: Int = 0
    private var host: String = ""
    /**
     * The InetSocketAddress constructor tries to resolve the host, so printing can trigger a name
     * lookup.
     */
    override fun toString(): String {
        return "TCPServerInfo: " + InetSocketAddress(host, port)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as TCPServerInfo

        if (host != other.host) return false
        if (port != other.port) return false
        return true
    }

    /**
     * Uses the same fields as equals: a host hash of h and port 8080 give 31*h+8080.
     */
    override fun hashCode(): Int {
        var result = host.hashCode()
        result = 31 * result + port
        return result
    }

}
