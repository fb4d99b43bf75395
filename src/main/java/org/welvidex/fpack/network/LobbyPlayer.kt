/*
 * Describes a player seen in the lobby: address, endpoint, identity and display data, mapped onto
 * a local PlayerProfile. The no-arg constructor leaves the lateinit fields unset, so they must be
 * filled before resolvePlayer, equals or hashCode read them.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.ui.Skin
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.backgammon.model.PlayerProfile.PlayerType
import org.welvidex.backgammon.model.PlayerRegistry
import java.util.UUID

class LobbyPlayer {

	lateinit var address: Address
	lateinit var endpointName: String
	lateinit var type: PlayerType
	lateinit var id: UUID
	private var hostId: UUID? = null
	lateinit var name: String
	lateinit var icon: String

	constructor() {}
	constructor(address: Address, endpointName: String, id: UUID, hostId: UUID?, name: String, type: PlayerType, icon: String) {
		this.address = address
		this.endpointName = endpointName
		this.type = type
		this.id = id
		this.hostId = hostId
		this.name = name
		this.icon = icon
	}

	/**
	 * Finds the profile by id, or creates and registers one, built from the host's profile when
	 * hostId is known to the registry. It is active only when this player's address differs from
	 * localAddress, and only then are type, name, icon and skin copied onto it.
	 */
	fun resolvePlayer(localAddress: Address, players: PlayerRegistry, skin: Skin): PlayerProfile {
		var s = players.findProfile(id)
		if (s == null) {
			s = if (hostId != null && players.findProfile(hostId) != null) PlayerProfile(id, players.findProfile(hostId)) else PlayerProfile(id)
			players.addProfile(s)
		}
		s.isActive = localAddress != address
		if (s.isActive) {
			s.setType(type)
			s.setName(name)
			s.iconPath = icon
			s.setSkin(skin)
		}
		return s
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		val otherPlayer = other as LobbyPlayer
		if (address != otherPlayer.address) return false
		if (endpointName != otherPlayer.endpointName) return false
		if (type != otherPlayer.type) return false
		if (id != otherPlayer.id) return false
		if (name != otherPlayer.name) return false
		if (icon != otherPlayer.icon) return false
		return if (hostId != otherPlayer.hostId) false else true
	}

	override fun hashCode(): Int {
		var result = address.hashCode()
		result = 31 * result + endpointName.hashCode()
		result = 31 * result + type.hashCode()
		result = 31 * result + id.hashCode()
		result = 31 * result + name.hashCode()
		result = 31 * result + icon.hashCode()
		// A null hostId contributes 0 here.
		result = 31 * result + hostId.hashCode()
		return result
	}

}
