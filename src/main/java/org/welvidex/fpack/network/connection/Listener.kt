/*
 * Callback that receives a ConnectionManager together with a NetworkTopology.
 */
package org.welvidex.fpack.network.connection

import org.welvidex.fpack.network.NetworkTopology

interface Listener {
    fun topologyUpdated(session: ConnectionManager, topology: NetworkTopology)
}
