/*
 * Snapshots a dice roller's state into a byte array sized by stateSize, written from offset zero.
 */
package org.welvidex.fpack.network

import org.welvidex.backgammon.widgets.DiceRoller

class SerializedState() {
    lateinit var state: ByteArray

    constructor(roller: DiceRoller) : this() {
        state = ByteArray(roller.stateSize())
        roller.writeState(state, 0)
    }
}
