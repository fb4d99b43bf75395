package org.welvidex.fpack.network

import org.welvidex.fpack.network.connection.EndPointInfo

/**
 * Parallel arrays: connections[i] holds the flags for endpoints[i], and lookups rely on that
 * shared index.
 */
class NetworkTopology() {
    lateinit var endpoints: Array<EndPointInfo>

    // Connection flags per endpoint, same index as endpoints
    lateinit var connections: IntArray

    constructor(endpoints: Array<EndPointInfo>, connections: IntArray) : this() {
        this.endpoints = endpoints
        this.connections = connections
    }
}
