/*
 * Wraps an array of lobby players; the no-arg constructor leaves it unset.
 */
package org.welvidex.fpack.network

class PlayerArrayHolder {

	lateinit var players: Array<LobbyPlayer>

	constructor() {}
	constructor(players: Array<LobbyPlayer>) {
		this.players = players
	}

}
