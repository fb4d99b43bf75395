package org.welvidex.fpack.network.connection

/**
 * Empty type; ConnectionManager keeps instances in listeners.
 */
interface Listener
