/*
 * Tracks one outgoing link to a remote end point: how many users hold it, a queue of
 * sequence-numbered reliable messages with the one now pending, and a list of connection points.
 * acquire resets the queue when the first user arrives. send numbers reliable messages and queues
 * them. TimeoutTask reschedules itself on the libGDX Timer around the earliest expiry among timed
 * points. Every access to connectionPoints locks on the list object itself.
 */
package org.welvidex.fpack.network.connection

import com.badlogic.gdx.utils.TimeUtils
import com.badlogic.gdx.utils.Timer
import java.util.LinkedList
import kotlin.math.min

class Connection {
    lateinit var endPoint: EndPointInfo
    var referenceCount: Int = 0
    var pendingMessage: Sequenced? = null
    lateinit var outgoingQueue: LinkedList<Sequenced>
    /**
     * Grace period added to each expiry time in TimeoutTask before a point counts as expired.
     */
    var timeoutMillis: Float = 0f
    var lastActivity = TimeUtils.millis()

    private var state = 0
    /**
     * Both reliable branches of send draw from this counter, and post-increment gives the first
     * message 0.
     */
    private var nextSequence: Int = 0
    lateinit var timeoutTask: Connection.TimeoutTask
    lateinit var logTag: String

    lateinit var connectionPoints: MutableList<ConnectionPoint>

    fun acquire() {
        lastActivity = TimeUtils.millis()
        referenceCount++
        com.badlogic.gdx.Gdx.app.log(logTag, "Adding outgoing connection to $endPoint, referenceCount=$referenceCount, state=$state")
        // Only the first user clears leftovers, so a reused connection starts with no stale queued
        // or pending message.
        if (referenceCount == 1) {
            outgoingQueue.clear()
            pendingMessage = null
            timeoutTask!!.cancel()
            synchronized(connectionPoints) {
                connectionPoints.filterIsInstance(TimedConnectionPoint::class.java).forEach { }
            }
        }
    }


    fun hasConnectionPoint(id: Int): Boolean {
        synchronized(connectionPoints) {
            return state == 0 && connectionPoints.any { it.id == id }
        }
    }

    fun send(data: Any, reliable: Boolean) {
        if (reliable) {
            if (data is Sequenced) {
                // The caller's own number is overwritten: with nextSequence at 5 this sets 5 and
                // leaves the counter at 6.
                data.sequenceNumber = nextSequence++
                outgoingQueue!!.add(data)
            } else {
                outgoingQueue!!.add(ReliableMessage(nextSequence++, data))
            }
            // A message already pending is not replaced, so newer sends wait behind the queue
            // head.
            if (pendingMessage == null) {
                pendingMessage = outgoingQueue.peek() ?: return
                synchronized(connectionPoints) {
                    connectionPoints.forEach { }
                }
            }
        } else {
            synchronized(connectionPoints) {
                connectionPoints.forEach { }
            }
        }
    }

    val isConnected: Boolean
        get() = state == 0

    class TimeoutTask(val connection: Connection) : Timer.Task() {
        override fun run() {
            if (connection.referenceCount <= 0) return
            var nextExpiry = Long.MAX_VALUE
            synchronized(connection.connectionPoints) {
                connection.connectionPoints.filterIsInstance(TimedConnectionPoint::class.java).forEach { c ->
                    if (c.index == 2) {
                        c.expiryTime.takeIf { it != -1L }?.let { expiryTime ->
                            if (!(TimeUtils.millis() >= expiryTime + connection.timeoutMillis)) {
                                nextExpiry = min(nextExpiry, expiryTime)
                            }
                        }
                    }
                }
            }
            if (nextExpiry < Long.MAX_VALUE) {
                // The delay is measured to the expiry itself, not to expiry plus timeoutMillis.
                // With now at 1000 and expiry at 3000, the delay is 2.0 seconds. At 0.01 seconds
                // or less, the task is posted to run without delay.
                val delaySeconds = (nextExpiry - TimeUtils.millis()) / 1000f
                if (delaySeconds <= 0.01f) Timer.post(this) else Timer.schedule(this, delaySeconds)
            }

        }
    }
}
