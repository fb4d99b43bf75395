/*
 * Identifies an online participant by participantId, and equality, hashing and toString use only
 * that string. It must be set after construction, since reading it earlier throws.
 */
package org.welvidex.fpack.network

class OnlineAddress : Address {

    lateinit var participantId: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OnlineAddress

        return participantId == other.participantId
    }

    override fun hashCode(): Int {
        return participantId.hashCode()
    }

    override fun toString(): String {
        return "OnlineAddress(participantId='$participantId')"
    }


}
