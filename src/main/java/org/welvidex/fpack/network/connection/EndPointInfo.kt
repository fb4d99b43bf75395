/*
 * Identifies a peer by UUID, name and Platform; toString throws until all three are assigned.
 */
package org.welvidex.fpack.network.connection

import java.util.UUID

class EndPointInfo {
    lateinit var id: UUID
    lateinit var name: String
    lateinit var type: Platform

    override fun toString(): String {
        return "EndPointInfo[#" + id + ", " + name + ", " + type + ']'
    }

}
