/*
 * Runs a Ludo match on a shared slot table. Pieces sit in numbered slots: the main track, a home
 * column per seat and waiting squares per seat. Small integer state holds the dice, which dice are
 * used, a count of consecutive sixes and the finishing order. update fills the move history in two
 * stages: first dice-roll moves for unrolled dice, then, once the dice are set, one piece move per
 * horse and unused die. step applies the chosen move, records finishers and grants extra rolls on
 * a single six. Otherwise it clears the dice and passes the turn to the next seat with pending
 * moves, ending the match when no seat has any.
 */
package org.welvidex.games

import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.I18NBundle
import org.welvidex.backgammon.model.Action
import org.welvidex.backgammon.model.DiceRoll
import org.welvidex.backgammon.model.GameSetup
import org.welvidex.backgammon.model.IntValueArray
import org.welvidex.backgammon.model.Locales
import org.welvidex.backgammon.model.Match
import org.welvidex.backgammon.model.PileAccessor
import org.welvidex.backgammon.model.PlayerRegistry
import org.welvidex.backgammon.model.Preset
import org.welvidex.backgammon.model.SlotGroup
import org.welvidex.backgammon.model.SlotMap.SlotNode
import org.welvidex.backgammon.model.StateCopy
import org.welvidex.backgammon.model.TableGame
import org.welvidex.leaderboard.Leaderboard.ScoreFormat

class LudoLogic private constructor(setup: GameSetup<LudoSetup>) :
    TableGame<LudoLogic.LudoSetup>(setup, 102, 16, IntValueArray(5), SlotGroup(setup.playerCount, ScoreFormat.lowestScore())) {

    // first state slot holding the dice values, one slot per die
    private var baseSlot = 0
    private val variant: Int
    private val horsesPerPlayer: Int
    private val diceCount: Int
    private val fastStart: Boolean
    private val blocking: Boolean
    private val safeSpots: Boolean
    private val state: IntValueArray
    private val moveTable: DiceRoll
    /**
     * The five state values are laid out as dice at 0 and 1, the used-dice mask at 2, the
     * consecutive sixes count at 3 and the finish flags at 4; with one die, value 1 is not
     * touched.
     */
    private val doneMaskSlot = baseSlot + 2
    private val sixesSlot = doneMaskSlot + 1
    private val finishSlot = sixesSlot + 1

    /**
     * Slot layout used by every variant below: track squares 0..51, home columns of six slots
     * starting at 52, 58, 64 and 70 (the sixth slot of each being home), and four waiting squares
     * per seat starting at 76, 80, 84 and 88.
     */
    private val trackLength: Int
    private val startSquares: IntArray
    private val entrySquares: IntArray
    private val preHomeSquares: IntArray
    private val homeColumnStart: IntArray

    init {
        variant = setup.options.getInteger("variant")
        // Only variant 1 reads the horse count option; the others use four, which is also the most
        // the two low bits of a horse id can address.
        horsesPerPlayer = if (variant == 1) setup.options.getInteger("n.horses") else 4
        diceCount = if (setup.options.getBoolean("two.dice")) 2 else 1
        fastStart = setup.options.getBoolean("fast.start")
        blocking = setup.options.getBoolean("blocking")
        safeSpots = setup.options.getBoolean("safe.spots")
        state = getModule(IntValueArray::class.java)
        moveTable = DiceRoll(moveListener, diceCount)

        when (variant) {
            0 -> {
                trackLength = 52
                startSquares = intArrayOf(76, 80, 84, 88)
                entrySquares = intArrayOf(1, 14, 27, 40)
                preHomeSquares = intArrayOf(51, 12, 25, 38)
                homeColumnStart = intArrayOf(52, 58, 64, 70)
            }

            1 -> {
                trackLength = 52
                startSquares = intArrayOf(76, 80, 84, 88)
                entrySquares = intArrayOf(1, 14, 27, 40)
                preHomeSquares = intArrayOf(51, 12, 25, 38)
                homeColumnStart = intArrayOf(52, 58, 64, 70)
            }

            2 -> {
                trackLength = 52
                startSquares = intArrayOf(76, 80, 84, 88)
                entrySquares = intArrayOf(1, 14, 27, 40)
                preHomeSquares = intArrayOf(51, 12, 25, 38)
                homeColumnStart = intArrayOf(52, 58, 64, 70)
            }

            else -> throw GdxRuntimeException("Unsupported variant " + variant)
        }

        //setup pieces
        val players = setup.playerCount
        for (p in 0 until players) {
            // A horse id packs the seat above two low bits holding the horse number, so seat 2's
            // third horse is 2 shl 2 or 2 = 10; code below recovers the seat with index / 4. Each
            // horse starts on its own waiting square, startSquares[p] + i.
            val pid = p shl 2
            for (i in 0 until horsesPerPlayer) {
                val horse = pid or i
                cardTable.addElement(SlotNode(horse), startSquares[p] + i)
            }
        }
    }

    /**
     * The controller pairs this match with a fresh instance built from the same configuration.
     */
    override fun createController(): Action<LudoSetup, out Match<LudoSetup>> =
        StateCopy(this, LudoLogic(getConfig()))

    override fun onFinish(): PileAccessor =
        PileAccessor(moveListener, cardTable, 3)

    override fun update() {
        //roll dice
        if (state.getValue(finishSlot) and (0x1111 shl Integer.numberOfTrailingZeros(activeMask)) != 0) return
        // A die value of 0 means not yet rolled, so roll moves are offered only for those dice.
        for (i in 0 until diceCount)
            if (state.getValue(baseSlot + i) == 0)
                moveTable.addRollResults(i, history)

        // While roll moves are pending, piece moves wait until every die has a value.
        if (hasPending()) return

        val p = Integer.numberOfTrailingZeros(activeMask)
        for (j in 0 until diceCount) {
            // Dice already used this turn are skipped, so with two dice the second pass offers
            // moves for the remaining die only.
            if (state.getValue(doneMaskSlot) and (1 shl j) != 0) continue
            val dice = state.getValue(baseSlot + j)
            for (i in 0 until horsesPerPlayer) {
                val horse = (p shl 2) or i
                val node = cardTable.findElementById(horse)
                var slot = cardTable.slotOf(node.key)
                // A six takes any horse on one of its seat's four waiting squares onto its entry
                // square; every other case walks the horse one slot per pip.
                if (dice == 6 && startSquares[p] <= slot && startSquares[p] + 3 >= slot) {
                    slot = entrySquares[p] //enter board
                } else {
                    //advance on board
                    for (k in 0 until dice) {
                        // Each pip advances around the 52-square ring, wrapping 51 to 0, except
                        // that the seat's last track square leads into its home column. For seat
                        // 1, a horse on 10 with a 4 goes to 11, 12, then 58, 59.
                        if (slot < trackLength && slot != preHomeSquares[p]) {
                            ++slot
                            slot %= trackLength
                        }
                        else if (slot < trackLength && slot == preHomeSquares[p]) {
                            //enter home column
                            slot = homeColumnStart[p]
                        }
                        else if (homeColumnStart[p] <= slot && homeColumnStart[p] + 4 >= slot) {
                            //advance on home column but not beyond 5
                            ++slot
                        }
                        else {
                            // Waiting squares from 76 up lie above every track and home column
                            // slot, so a waiting horse without a six, or a horse already home,
                            // gets -1 and offers no move.
                            slot = -1
                            break
                        }
                        // Reaching the sixth home-column slot ends the walk and drops leftover
                        // pips; a seat-0 horse on 55 with a 5 stops at 57.
                        if (slot == homeColumnStart[p] + 5) {
                            //home
                            break
                        }
                    }
                }
                if (slot == -1)
                    continue
                // A target holding a piece of the same seat blocks the move, except at home, where
                // a seat's horses collect.
                if (!cardTable.isSlotEmpty(slot)) {
                    val topNode = cardTable.getSlotHead(slot)
                    if (topNode.index / 4 == node.index / 4 && slot != homeColumnStart[node.index / 4] + 5) {
                        continue //cannot move on top of your own, unless home
                    }
                }

                // The die index j is passed with the move, and step reads it back with getFlags to
                // mark that die used.
                record(rules.getIndexed(node, slot, false, j))
            }
        }
    }

    /**
     * super.step runs first. The move is then handled as either a dice roll from moveTable or a
     * piece move from rules; anything else returns with no further change.
     */
    override fun step(move: Int) {
        super.step(move)
        if (moveTable.hasValue(move)) {
            val firstDie = moveTable.getFirstDie(move)
            val dieValue = moveTable.getSecondDie(move)

            state.setValue(baseSlot + firstDie, dieValue)
            val sixesThrown = state.getValue(sixesSlot)
            // The roll is stored either way. When two sixes were already counted, a third falls
            // through to the reset below, and so does a roll that leaves nothing pending; in both
            // cases the turn passes.
            if (dieValue != 6 || sixesThrown < 2) {
                //the turn goes on unless a six follows two sixes in a row
                setDirty(false)
                if (hasPending()) {
                    notifyStart()
                    return
                }
            }
        } else if (rules.hasValue(move)) {
            val p = Integer.numberOfTrailingZeros(activeMask)
            val firstDie = rules.getFlags(move)

            // Sets the bit for the die just used; with two dice the turn's moves are done once the
            // mask reaches 3.
            state.setValue(doneMaskSlot, state.getValue(doneMaskSlot) or (1 shl firstDie))
            val slot = rules.getTarget(move)
            // When the target holds more than one piece, its tail node is checked and, if it
            // belongs to another seat, moved to the first empty waiting square of that seat.
            if (cardTable.getSlotCount(slot) > 1) {
                val lastNode = cardTable.getSlotTail(slot)
                val enemyP = lastNode.index / 4
                if (enemyP != p) {
                    //capture enemy horse
                    for (enemySlot in startSquares[enemyP]..startSquares[enemyP] + 3) {
                        if (cardTable.isSlotEmpty(enemySlot)) {
                            cardTable.moveElement(lastNode, enemySlot)
                            break
                        }
                    }
                }
            }

            // When all of a seat's horses are home, bit p is set in the nibble of the next
            // finishing place, counted from the bits already set; seat 2 finishing after one other
            // seat sets 1 shl (4 + 2).
            if (slot == homeColumnStart[p] + 5 && cardTable.getSlotCount(slot) == horsesPerPlayer) {
                val doneFlags = state.getValue(finishSlot)
                val firstDone = Integer.bitCount(doneFlags)
                state.setValue(finishSlot, (1 shl (firstDone * 4 + p)) or doneFlags)
            }
            // With two dice and one still unused, the same seat moves again.
            if ((state.getValue(doneMaskSlot) != (1 shl diceCount) - 1)) {
                setDirty(true)
                return //more pile moves pending
            }
            // With a single die, a six clears the die and the mask and raises the sixes count so
            // the same seat rolls again; if nothing is then pending, control falls through to the
            // reset and the turn passes.
            if (diceCount == 1 && state.getValue(baseSlot) == 6) {
                //You may take your turn again but you may not move any of your chips yet; you must first re-roll the dice.
                state.incrementValue(sixesSlot)
                state.setValue(doneMaskSlot, 0)
                for (i in 0 until diceCount)
                    state.setValue(baseSlot + i, 0)
                setDirty(false)
                if (hasPending()) {
                    notifyStart()
                    return
                }
            }
        } else
            return

        // Turn reset: the sixes count, the used mask and the dice go back to zero so the next seat
        // starts by rolling.
        state.setValue(sixesSlot, 0)
        state.setValue(doneMaskSlot, 0)
        for (i in 0 until diceCount)
            state.setValue(baseSlot + i, 0)

        // Tries each following seat in turn and stops at the first with pending moves; after a
        // full round with none, the match ends.
        for (i in 0 until config.playerCount) {
            rotateMask()
            setDirty(false)
            if (hasPending()) {
                notifyStart()
                return
            }
        }

        // The low nibble of the finish flags holds the bit of the first finisher's seat and is
        // passed as the result; it is zero if nobody finished.
        endWithResult(state.getValue(finishSlot) and 0xf)
    }

    /**
     * Option preset for the match; the variant set lists the locale's preferred variant first, and
     * fast start and safe spots default on only when the locale matches "IN".
     */
    class LudoSetup(players: PlayerRegistry, local: I18NBundle) : Preset<LudoSetup>(
        players, "ludo", 20, 4, 1, 4, 30, 0, 2, 3, 4
    ) {
        init {
            // variant choices, ordered by locale
            if (Locales.matches(local.locale, "FR", "BE"))
                addSet("variant", 1, 0, 2)
            else if (Locales.matches(local.locale, "DE", "AT"))
                addSet("variant", 2, 0, 1)
            else
                addSet("variant", 0, 1, 2)

            // one die, two dice
            addBool("two.dice", true)

            addBool("blocking", false)

            addBool("fast.start", Locales.matches(local.locale, "IN"))

            addBool("safe.spots", Locales.matches(local.locale, "IN"))

            // horses per player
            addSet("n.horses", 2, 3, 4)
        }
    }

}
