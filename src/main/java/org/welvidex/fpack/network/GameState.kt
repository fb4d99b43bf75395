/*
 * Snapshots a match's saved state words and setup, and derives stateHash from them; stateCode is
 * left at 0 by both constructors.
 */
package org.welvidex.fpack.network

import org.welvidex.backgammon.model.GameSetup
import org.welvidex.backgammon.model.Match

class GameState {

	@JvmField
	var stateCode: Int = 0
	lateinit var state: IntArray
	lateinit var setup: GameSetup<*>
	var stateHash = 0

	constructor() {}
	constructor(logic: Match<*>) {
		state = logic.saveState(null)
		setup = logic.config
		// Hash of the state, ignoring flag 0x100000 of the second word
		var i = state[1] and 0x100000.inv()
		val m = state.size
		// For state [x, 5, 7] the hash is 5 * 65599 + 7; Int overflow wraps.
		for (j in 2 until m) i = i * 65599 + state[j]
		stateHash = i
	}

	override fun toString(): String {
		return "GameState [state:" + Integer.toHexString(stateCode) + " -> " + Integer.toHexString(stateHash) + "]"
	}

}
