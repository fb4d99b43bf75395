/*
 * Contract for sending untyped messages, optionally reliably, and polling received ones.
 */
package org.welvidex.fpack.network

interface MessageChannel {
    fun send(message: Any)

    fun sendReliable(message: Any, reliable: Boolean)

    fun poll(): Any?
}
