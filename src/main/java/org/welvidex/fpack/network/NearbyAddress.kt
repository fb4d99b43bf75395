/*
 * Identifies a nearby peer by UUID, and equality, hashing and toString use only that id, so
 * instances work as map keys and compare against NetworkManager.localAddress. The no-arg
 * constructor leaves id unset, and reading it before assignment throws.
 */
package org.welvidex.fpack.network

import java.util.UUID

class NearbyAddress() : Address {
    lateinit var id: UUID

    constructor(id: UUID) : this() {
        this.id = id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as NearbyAddress
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "NearbyAddress(id=$id)"
    }
}
