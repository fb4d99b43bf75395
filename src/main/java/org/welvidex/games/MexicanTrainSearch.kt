/*
 * Chooses a move for one seat of a Mexican Train game by copying the live game into a private
 * paused copy and searching it. Each call runs depth-limited searches that deepen one ply at a
 * time until the depth cap or the time budget is reached. advance refreshes the copy from the live
 * game, and getResult then searches it, undoing each tried move by reloading a pooled save point.
 */
package org.welvidex.games

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.TimeUtils
import org.welvidex.backgammon.model.IntArrayPool
import org.welvidex.backgammon.model.PairUtils
import org.welvidex.backgammon.model.Slot
import org.welvidex.search.TimeBoundedTask

/**
 * Time-bounded, iteratively deepened search AI for [MexicanTrainGame].
 */
class MexicanTrainSearch(private val logic: MexicanTrainGame, budget: Int) : TimeBoundedTask(budget, 1000) {

    private val searchState: MexicanTrainGame
    private val arrayPool: IntArrayPool
    private var bestMove = 0
    private var depth = 1
    private var maxDepth = 6

    init {
        // The copy is a separate game built from the same rules and player count, paused so the
        // search can step it freely.
        val setup = (logic.config.game as MexicanTrainGame.MexicanTrainRules).createRunOfSize(logic.config.playerCount)
        searchState = MexicanTrainGame(setup)
        arrayPool = IntArrayPool(logic)
        searchState.pause()
    }

    override fun advance() {
        val savePoint = logic.saveState(arrayPool.obtain())
        searchState.loadState(savePoint, false, true, true)
        arrayPool.free(savePoint)
    }

    override fun getResult(): Int {
        // -1 means no move: either the copy's active seat is not this one, or the live game has
        // nothing pending.
        if ((searchState.activeMask and mask) == 0) return -1
        if (!logic.hasPending()) return -1
        if (searchState.history.size == 1) {
            return searchState.history.first()
        }

        bestMove = searchState.history.random()
        val start = TimeUtils.millis()
        // The driver keeps this search for the seat's later moves: deepen from the first ply again.
        depth = 1

        // Depths 1 to 5 are searched in turn. Each pass may overwrite bestMove, and the random
        // pick stands if time runs out first.
        while (depth < maxDepth && TimeUtils.timeSinceMillis(start) < budgetMillis) {
            minimax(depth)
            ++depth
        }

        return bestMove
    }

    private fun minimax(depth: Int): Int {
        if (stopped) return 0
        if (searchState.isFinished) return if (searchState.result == this.mask) 0x8000 else -0x8000
        if (searchState.history.first() == searchState.rightEnd) return 0
        if (searchState.history.first() == searchState.leftEnd) return 0
        if (depth == 0) return 0

        var score: Int

        val savePoint = searchState.saveState(arrayPool.obtain())
        val historySize = searchState.history.size
        var maxScore = Integer.MIN_VALUE + 1
        for (i in 0 until historySize) {
            val nodeIndex = searchState.history.get(i)
            score = moveScore(this.bitIndex, nodeIndex)
            searchState.step(nodeIndex)
            // A move that keeps the turn adds a 1024 bonus plus the full deeper score; otherwise
            // this seat's turn is started again and the deeper score counts half.
            if (searchState.activeMask == this.mask) {
                score += 1024 + minimax(depth - 1)
            } else {
                searchState.startTurn(this.mask)
                score += minimax(depth - 1) / 2
            }

            if (score > maxScore) {
                // Only the outermost call sets bestMove, so deeper levels just return scores.
                if (depth == this.depth) {
                    bestMove = nodeIndex
                }
                maxScore = score
            }

            searchState.loadState(savePoint, false, true, true)
            if (stopped) break
        }
        arrayPool.free(savePoint)
        return maxScore
    }

    private fun moveScore(p: Int, move: Int): Int {
        if (logic.rules.hasValue(move)) {
            return if (MexicanTrainGame.isTrainSlot(logic.rules.getTarget(move))) {
                // Train moves score 16 times the sum of the two nibbles of the move's slot data,
                // plus a random 0 to 16 tie-breaker. Playing on slot p + 10 adds 0x1000 and on
                // slot playerCount + 10 adds 64, while any other target scores -128.
                var score = 16 * (PairUtils.getLowNibble(searchState.rules.getNodeData(move) as Slot) + PairUtils.getHighNibble(searchState.rules.getNodeData(move) as Slot)) + MathUtils.random(16)
                val target = logic.rules.getTarget(move)
                if (target == p + 10) score += 0x1000
                if (target == logic.config.playerCount + 10) score += 64
                score
            } else -128
        }
        return 0
    }
}
