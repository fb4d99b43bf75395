package org.welvidex.fpack.network.connection

import java.util.UUID

class ConnectionManager {
    /**
     * connections is keyed by endpoint UUID.
     */
    var listeners = ArrayList<Listener>()
    lateinit var connections: HashMap<UUID, Connection>
    lateinit var localEndPoint: EndPointInfo
    lateinit var primaryState: ConnectionFlags
    lateinit var secondaryState: ConnectionFlags
    private var started: Boolean = false
    private var paused: Boolean = false
    private var running: Boolean = false
    private lateinit var observers: MutableList<Any>

    var isStarted: Boolean
        get() = started
        set(value) {
            // Each setter returns early on no change, so observers are walked only on real
            // transitions.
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


}
