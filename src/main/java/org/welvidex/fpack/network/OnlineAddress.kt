package org.welvidex.fpack.network

import org.welvidex.fpack.network.connection.EndPointInfo

/**
 * As a data class, equality and hash come from participantId alone.
 */
data class OnlineAddress(val participantId: EndPointInfo) : Address
