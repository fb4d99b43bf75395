/*
 * Sequenced message recording one played action: its action code, the state code before and after,
 * and the elapsed time held as whole milliseconds.
 */
package org.welvidex.fpack.network

import org.welvidex.fpack.network.connection.Sequenced

class ActionPlayedMessage() : Sequenced() {

	var state = 0
	var elapsed = 0
	var action = 0
	var newState = 0

	/**
	 * Fractional milliseconds are truncated: 1.2345 seconds becomes 1234.
	 */
	constructor(state: Int, action: Int, elapsed: Float, newState: Int) : this() {
		this.state = state
		this.action = action
		this.newState = newState
		// Convert to milliseconds
		this.elapsed = (1000 * elapsed).toInt()
	}

	override fun toString(): String {
		return "ActionPlayed [action:0x" + Integer.toHexString(action) + " elapsed:" + elapsed + "ms state:" + Integer.toHexString(state) + " -> " + Integer.toHexString(newState) + "]"
	}
}
