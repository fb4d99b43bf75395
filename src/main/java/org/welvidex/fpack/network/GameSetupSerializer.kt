/*
 * Kryo serializer for game setups. It writes the game name, the player count, and for each player
 * the profile id, position and color, followed by the map options. Reading resolves the name and
 * the ids through the library field, which must be set first or either direction throws.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.FloatArray
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.IntArray
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import org.welvidex.backgammon.model.GameSetup
import org.welvidex.backgammon.model.GameSession
import org.welvidex.backgammon.model.MapPreferences
import org.welvidex.backgammon.model.PlayerProfile
import java.util.UUID

class GameSetupSerializer : Serializer<GameSetup<*>>() {
    @JvmField
    var library: GameSession? = null
    override fun write(kryo: Kryo, output: Output, setup: GameSetup<*>) {
        // Write binary game setup
        if (library == null) {
            throw GdxRuntimeException("Serializing a GameSetup without a game library")
        }

        // Write the game full name so it can be resolved
        output.writeString(setup.game.name)
        val playerCount = setup.playerCount
        // write with an int emits a single byte, so read returns the count as 0 to 255.
        output.write(playerCount)
        for (i in 0 until playerCount) {
            val profile = setup.getPlayer(i)
            kryo.writeObject(output, profile.id)
            // Positions are stored as thousandths in an int: 0.25 becomes 250 and reads back as
            // 0.25, while 0.0015 truncates to 1 and reads back as 0.001.
            output.writeVarInt((setup.getPosition(i) * 1000).toInt(), true)
            // The color is packed into one RGBA8888 int, which rgba8888ToColor unpacks when read.
            output.writeVarInt(Color.rgba8888(setup.getColor(i)), true)
        }

        // Write the map
        kryo.writeObject(output, setup.options)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<GameSetup<*>>): GameSetup<*>? {
        // Readback game setup
        val library = this.library
        if (library == null) {
            throw GdxRuntimeException("Deserializing a GameSetup without a game library")
        }
        val gameName = input.readString()
        val playerCount = input.read()
        val profiles: Array<PlayerProfile> = Array(playerCount)
        val rotations = FloatArray(playerCount)
        val colors = IntArray(playerCount)
        for (i in 0 until playerCount) {
            val srcID = kryo.readObject(input, UUID::class.java)
            profiles.add(library.players.findProfile(srcID))
            rotations.add(input.readVarInt(true) / 1000f)
            colors.add(input.readVarInt(true))
        }

        // Read the map preferences
        val options = kryo.readObject(input, MapPreferences::class.java)
        // The options were read before this check, so every byte of this setup is consumed even
        // when an unmatched profile makes the method return null.
        if (profiles.any { it == null }) return null
        // The game is looked up by the written name and a run is created for the resolved
        // profiles; colors and positions are then applied by index.
        val setup = library.getGame(gameName).createRun(profiles)
        for (i in 0 until playerCount) {
            val color = Color()
            Color.rgba8888ToColor(color, colors[i])
            setup.setColor(i, color)
            setup.setPosition(i, rotations[i])
        }
        // Copies the received preferences into the new setup's own options.
        setup.options.put(options.get())
        return setup
    }
}
