/*
 * Maps endpoint ids to connections and holds one reference on each, with every access locked on
 * the map. Registering acquires a connection only when its id was absent. releaseAll drops the
 * references, tears down the queue, pending message and timeout of any connection left
 * unreferenced, then forgets every entry.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.Gdx
import org.welvidex.fpack.network.connection.Connection
import org.welvidex.fpack.network.connection.TimedConnectionPoint
import java.util.UUID

class EndpointRegistry {
    private val endpoints: MutableMap<UUID, Connection> = mutableMapOf()

    fun registerAll(endpoints: Collection<Connection>) {
        synchronized(this.endpoints) {
            endpoints.forEach { c ->
                if (this.endpoints.put(c.endPoint.id, c) == null) {
                    c.acquire()
                }
            }
        }
    }

    fun register(c: Connection?) {
        c ?: return
        synchronized(endpoints) {
            // put returns the previous mapping, so re-registering an id replaces the stored
            // connection without acquiring it a second time.
            if (endpoints.put(c.endPoint.id, c) == null) c.acquire()
        }
    }

    fun releaseAll() {
        synchronized(endpoints) {
            endpoints.values.forEach {
                it.lastActivity = -1
                --it.referenceCount
                Gdx.app.log(it.logTag, "Removing outgoing connection to ${it.endPoint}, referenceCount=${it.referenceCount}")
                if (it.referenceCount == 0) {
                    it.outgoingQueue.clear()
                    it.pendingMessage = null
                    it.timeoutTask.cancel()
                    synchronized(it.connectionPoints) {
                        it.connectionPoints.filterIsInstance<TimedConnectionPoint>().forEach { }
                    }
                }
            }
            // Clearing after the loop releases each held connection exactly once, so a later
            // register acquires afresh.
            endpoints.clear()
        }
    }
}
