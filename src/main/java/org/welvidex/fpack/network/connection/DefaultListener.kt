/*
 * Open base, so subclasses can override topologyUpdated only when they need it.
 */
package org.welvidex.fpack.network.connection

import org.welvidex.fpack.network.NetworkTopology

/**
 * No-op [Listener] implementation.
 */
open class DefaultListener : Listener {
    override fun topologyUpdated(session: ConnectionManager, topology: NetworkTopology) {
    }
}
