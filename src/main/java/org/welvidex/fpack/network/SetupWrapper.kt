/*
 * Holds an optional game setup, null when built without arguments.
 */
package org.welvidex.fpack.network

import org.welvidex.backgammon.model.GameSetup

class SetupWrapper {
	var setup: GameSetup<*>? = null

	constructor() {}
	constructor(setup: GameSetup<*>) {
		this.setup = setup
	}
}
