package org.welvidex.fpack.network.connection

/**
 * No-op [Listener] implementation.
 */
open class DefaultListener : Listener
