/*
 * Holds listeners, connections keyed by end-point UUID, the local end point, two optional
 * ConnectionFlags and a set of boolean mode flags. isStarted, isPaused and isRunning return early
 * on an unchanged value, so observers are walked only on a real change. The six other flags are
 * plain private fields with setters.
 */
package org.welvidex.fpack.network.connection

import java.util.UUID

class ConnectionManager {
    var listeners = ArrayList<Listener>()
    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var connections: HashMap<UUID, Connection>
    lateinit var localEndPoint: EndPointInfo
    var primaryState: ConnectionFlags? = null
    var secondaryState: ConnectionFlags? = null
    private var started: Boolean = false
    private var paused: Boolean = false
    private var running: Boolean = false
    /**
     * Must be assigned before any of the three observed properties is set to a new value, or the
     * setter throws.
     */
    private lateinit var observers: MutableList<Any>

    var isStarted: Boolean
        get() = started
        set(value) {
            if (started == value) return
            started = value
            observers.forEach {

            }
        }


    var isPaused: Boolean
        get() = paused
        set(value) {
            if (paused == value) return
            paused = value
            observers.forEach {

            }
        }

    var isRunning: Boolean
        get() = running
        set(value) {
            if (running == value) return
            running = value
            observers.forEach {

            }
        }

    private var advertising = false
    private var acceptingConnections = false
    private var discovering = false
    private var scanning = false
    private var broadcasting = false
    private var inGame = false

    fun setAdvertising(value: Boolean) {
        advertising = value
    }

    fun setAcceptingConnections(value: Boolean) {
        acceptingConnections = value
    }

    fun setDiscovering(value: Boolean) {
        discovering = value
    }

    fun setScanning(value: Boolean) {
        scanning = value
    }

    fun setBroadcasting(value: Boolean) {
        broadcasting = value
    }

    fun setInGame(value: Boolean) {
        inGame = value
    }
}
