/*
 * Bridges a game board to a message channel. It registers itself on the board, its model and the
 * dice roller when built, and dispose removes those registrations. onStateChange records the
 * action code of the latest change. The following onStateChanged compares the new model state with
 * the previous one held by the channel. If replaying that action on the previous state reproduces
 * the new one, a small ActionPlayedMessage is sent instead of the full state.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.utils.Disposable
import org.welvidex.backgammon.model.Match
import org.welvidex.backgammon.widgets.BorderHost
import org.welvidex.backgammon.widgets.DiceRoller

class GameManager(val gameUI: BorderHost<*, *>, private val handler: MessageChannel) : Disposable, Match.Listener, DiceRoller.DiceListener, BorderHost.Listener {
    /**
     * Action code from the latest onStateChange, replayed in onStateChanged.
     */
    private var lastAction = 0
    /**
     * Buffer that saveState reuses for the replayed state.
     */
    private var availableActions: IntArray? = null
    /**
     * Controller created from the model, into which the previous state is loaded so an action can
     * be replayed.
     */
    private val lobbyState = gameUI.model.createController()
    private val tag = "GameManager"
    private val diceRoller: DiceRoller? = (gameUI as Group).findActor<DiceRoller>("DiceRoller")

    override fun onDieResult(die: Int, value: Int) {
    }

    override fun onAllSettled(doubles: Boolean) {
    }

    override fun onDieTapped(die: Int) {
    }

    override fun canPick(attempt: Int): Boolean {
        return true
    }

    override fun onRollStart() {
        // The dice roller's state goes out reliably when a roll starts, with the second argument
        // false.
        handler.sendReliable(SerializedState(diceRoller!!), false)
    }

    init {
        // Listening to changes
        gameUI.addListener2(this)
        gameUI.model.addListener(this)
        diceRoller?.addDiceListener(this)
        Gdx.app.log(tag, "Creating new game manager")
    }

    override fun dispose() {
        gameUI.removeListener(this)
        gameUI.model.removeListener(this)
        diceRoller?.removeDiceListener(this)
    }

    override fun onStateChange(action: Int, incremental: Boolean) {
        Gdx.app.log(
            tag, "Likely action: " + gameUI.model.formatState(action) +
                " 0x" + Integer.toHexString(action)
        )
        lastAction = action
    }

    override fun onStart() {}

    override fun onFinish() {}

    override fun onComplete() {}

    override fun onStateChanged() {
        Gdx.app.log(tag, "Action changed, current lobby state=" + handler.poll())

        // Save the current state
        val data = handler.poll()
        val state = GameState(gameUI.model)
        // The new snapshot replaces what the channel holds, so the next call compares against this
        // one.
        handler.send(state)

        // When the previous value is not a GameState, as on the first call or after
        // LobbyConnection.leave stores NetworkNotes, control falls through to sending the full
        // state; equal hashes return without sending anything.
        if (data is GameState) {
            if (state.stateHash != data.stateHash) {
                // Keep the hash of the previous state
                state.stateCode = data.stateHash

                // Load the previous state
                lobbyState.loadState(data.state, false, false, false)

                // Replicate action
                if (lobbyState.containsPending(lastAction)) {
                    lobbyState.step(lastAction)
                    availableActions = lobbyState.saveState(availableActions)

                    // Check if the state is consistent after that action
                    if (Match.sameState(state.state, availableActions!!)) {
                        // The replay matched, so receivers get the previous hash, the action, the
                        // model time and the new hash instead of the whole state.
                        handler.sendReliable(
                            ActionPlayedMessage(
                                state.stateCode, lastAction, gameUI.model.time,
                                state.stateHash
                            ), true
                        )
                        return
                    } else Gdx.app.log(
                        tag, "Likely action " + lobbyState.formatState(lastAction)
                            + " did not applied to the current state" +
                            " (action leads to incorrect state)"
                    )
                } else Gdx.app.log(
                    tag, "Likely action " + lobbyState.formatState(lastAction)
                        + " did not applied to the current state (action not available)"
                )
            } else return
        }
        // Send the full state
        handler.sendReliable(state, true)
    }

    override fun onStep(step: Int) {}

    override fun act(delta: Float) {
    }

}
