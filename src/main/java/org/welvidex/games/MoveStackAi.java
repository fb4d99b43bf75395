/*
 * Chooses moves for one player of a CrapetteGame by trying candidates on a private simulation
 * copy, then hands them back one step at a time. pickMove snapshots the live game into pooled int
 * arrays and picks a move, either with findPlayableMove or with a bounded look-ahead. It then
 * replays that move on the simulation and records each resulting state as pending. onStateChanged
 * compares each new live state with those pending snapshots: a match moves it onto the committed
 * stack, and anything else clears all stacks. Committed states are positions already reached, and
 * candidates that recreate one are rejected, with a random move as the last resort.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.search.MoveSelector;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.IntArrayPool;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;

public final class MoveStackAi extends MoveSelector implements Match.Listener {
	/**
	 * onStateChanged throws if a callback arrives while this is set; it is only true inside
	 * pickMove.
	 */
	private boolean thinking;
	/**
	 * Positions already reached, topped by the last observed live state. findPlayableMove refuses
	 * moves that recreate any of them. The search pushes temporary entries and pops back to the
	 * count it saved before returning.
	 */
	private Array<int[]> committedStates = new Array<>();
	/**
	 * -2 means no move has been computed yet. pickMove returns the cached value until onStateChanged
	 * clears it.
	 */
	private int cachedMove = -2;
	private final CrapetteGame game;
	private final CrapetteGame simulationGame;
	private final IntArrayPool statePool;
	/**
	 * Expected live states after each queued step, in order; the last one marks the end of the
	 * whole planned move.
	 */
	private final Array<int[]> pendingStates = new Array<>();
	/**
	 * Steps of the current composite move. Index 0 is the step just returned, so pickMove drops it
	 * when the next step is still legal.
	 */
	private final IntArray queuedMoves = new IntArray();
	private boolean debug = false;

	public MoveStackAi(CrapetteGame gameInstance, int player) {
		super(player);
		this.game = gameInstance;
		this.simulationGame = new CrapetteGame(this.game.config, false);
		this.game.addListener(this);
		this.statePool = new IntArrayPool(this.game);
	}

	@Override public final void dispose() {
		this.game.removeListener(this);
		super.dispose();
	}

	@Override
	public final void onStateChanged() {
		if (this.thinking) {
			throw new IllegalStateException(
				"onActionChanged received while thinking: this Ai is not multithreaded");
		}
		this.cachedMove = -2;
		final var boardState = this.game.saveState(this.statePool.obtain());
		// A match with the last pending state means the planned move, single or composite, is
		// complete, so the plan is dropped. A match with the first of several pending states means
		// one composite step was played, and the rest stays queued for pickMove to resume.
		if (pendingStates.size > 0 && Match.sameState(boardState, this.pendingStates.peek())) {
			if (this.debug)
				Gdx.app.log("CrapetteAi", "onActionChanged [seat = "
					+ (this.game.getActiveMask() - 1) + "] - State stack push");
			this.committedStates.add(boardState);
			this.statePool.freeAll(this.pendingStates);
			this.pendingStates.clear();
			this.queuedMoves.clear();
		} else if (pendingStates.size > 1 && Match.sameState(boardState, this.pendingStates.first())) {
			if (this.debug)
				Gdx.app.log("CrapetteAi", "onActionChanged [seat = " + (this.game.getActiveMask() - 1)
					+ "] - State stack push [composite]");
			this.committedStates.add(boardState);
			final var removedState = this.pendingStates.removeIndex(0);
			this.statePool.free(removedState);
		} else {
			if (this.debug)
				Gdx.app.log("CrapetteAi", "onActionChanged [seat = " + (this.game.getActiveMask() - 1)
					+ "] - State stack reset");
			this.reset();
			this.statePool.free(boardState);
		}
	}

	private void reset() {
		this.queuedMoves.clear();
		this.statePool.freeAll(this.committedStates);
		this.committedStates.clear();
		this.statePool.freeAll(this.pendingStates);
		this.pendingStates.clear();
	}

	@Override
	public final int pickMove(int playerOrActiveMask) {
		if (this.game.getActiveMask() - 1 != this.bitIndex || this.game.isFinished()) {
			this.reset();
			return -1;
		}
		if (this.cachedMove != -2) return this.cachedMove;
		this.thinking = true;
		int[] originalState = this.game.saveState(this.statePool.obtain());
		this.simulationGame.loadState(originalState, false, true, true);
		// When the newest committed entry equals this position, as onStateChanged leaves it after
		// a planned step, it is swapped for the fresh array. Otherwise the stack is cleared so it
		// holds only the current state.
		if (this.committedStates.size != 0 && Match.sameState(originalState, this.committedStates.peek())) {
			this.statePool.free(this.committedStates.pop());
		} else {
			this.statePool.freeAll(this.committedStates);
			this.committedStates.clear();
		}
		this.committedStates.add(originalState);
		if (this.pendingStates.size != 0) {
			this.statePool.freeAll(this.pendingStates);
			this.pendingStates.clear();
		}
		// If the sequence of moves can be replayed, do it.
		if (this.queuedMoves.size > 1 && this.simulationGame.containsPending(this.queuedMoves.get(1))) {
			// Resuming a composite move: the played step is dropped and the remaining steps are
			// re-simulated from the current state, so pendingStates again holds one expected state
			// per step.
			this.queuedMoves.removeIndex(0);
			// Cache the first move and push the following states as pending
			this.cachedMove = this.queuedMoves.first();
			if (this.debug)
				Gdx.app.log("CrapetteAi", "Returning next composite move [" + (this.queuedMoves.size - 1)
					+ " remainings]: " + this.simulationGame.formatState(this.cachedMove));
			for (int move = 0; move < this.queuedMoves.size; move++) {
				final var actionValue = this.queuedMoves.get(move);
				this.simulationGame.step(actionValue);
				this.pendingStates.add(this.simulationGame.saveState(this.statePool.obtain()));
			}
			this.simulationGame.loadState(originalState, false, true, true);
			this.thinking = false;
			return this.cachedMove;
		}
		this.queuedMoves.clear();
		// Entries the look-ahead pushes above this count are popped after the search, so only real
		// positions carry over to the next call.
		final int committedStateCount = this.committedStates.size;
		// Search position heuristically
		if (this.simulationGame.countFaceUpCards() > 0) {
			this.cachedMove = this.findPlayableMove(originalState);
		} else if (this.simulationGame.findAutoMove() != -1) {
			// Plays up to 15 findPlayableMove moves on the simulation while the evaluation stays
			// within 128 of its start. For example, starting at 40, a position scoring 170 ends
			// the loop. Only the first move of the line is cached.
			final int cableIndex = this.simulationGame.evaluatePosition(this.bitIndex);
			int currentCable = cableIndex,
				searchDepth = 0,
				lastMoveIndex = -1;
			final int itemIndex = this.simulationGame.findAutoMove();
			final int maxSearchDepth = 15;
			int[] foundState = originalState;
			if (this.debug)
				Gdx.app.log("CrapetteAi", "Search begin [initial heuristic: " + cableIndex
					+ "], on thread: " + Thread.currentThread());
			while (!this.simulationGame.isFinished() && Math.abs(currentCable - cableIndex) < 128) {
				// Stop at an auto-movable move or at the depth limit and play the auto move
				if (this.simulationGame.isAutoMovable(lastMoveIndex) || searchDepth == maxSearchDepth) {
					this.cachedMove = itemIndex;
					// Setting searchDepth to 1 makes the later searchDepth > 1 test fail, so a
					// chosen auto move is never replaced by the direct move.
					searchDepth = 1;
					break;
				} else {
					// findPlayableMove leaves the simulation after the move it returns, so each
					// pass continues the same line, and the saved state blocks cycles back to it.
					lastMoveIndex = this.findPlayableMove(foundState);
					foundState = this.simulationGame.saveState(this.statePool.obtain());
					this.committedStates.add(foundState);
					if (searchDepth == 0) this.cachedMove = lastMoveIndex;
				}
				currentCable = this.simulationGame.evaluatePosition(this.bitIndex);
				searchDepth++;
				if (this.debug) Gdx.app.log("CrapetteAi", "[Move #" + searchDepth + " heuristic: "
					+ currentCable + "] " + this.simulationGame.moveListener.describe(lastMoveIndex));
			}
			// Try to play the target of the last searched pile move directly
			if (searchDepth > 1 && this.simulationGame.rules.hasValue(lastMoveIndex)) {
				// The target slot and its node are read before the simulation is reset; then a
				// single move straight to that target is tried from the start position. It
				// replaces the cached move only if it is legal, stays within 128 of the line's
				// final evaluation and reaches no position committed before the search.
				final var simulationSlots = this.simulationGame.cardTable;
				final int simulationSlotIndex = this.simulationGame.rules.getTarget(lastMoveIndex);
				final var simulationNode = simulationSlots.slots[simulationSlotIndex];
				this.simulationGame.loadState(originalState, false, true, true);
				this.simulationGame.getHistory();

				if (this.debug) Gdx.app.log("CrapetteAi", "[Selected move heuristic: "
					+ currentCable + "] " + this.simulationGame.moveListener.describe(this.cachedMove));
				final int actionValue = this.simulationGame.rules.getIndexed(simulationNode,
					this.simulationGame.rules.getTarget(lastMoveIndex), false);
				if (this.debug) Gdx.app.log("CrapetteAi", "Direct move is "
					+ this.simulationGame.moveListener.describe(actionValue)
					+ " / " + this.simulationGame.containsPending(actionValue));
				if (this.simulationGame.containsPending(actionValue)) {
					this.simulationGame.step(actionValue);
					if (Math.abs(this.simulationGame.evaluatePosition(this.bitIndex) - currentCable) < 128) {
						boolean distinct = true;
						final int[] currentState = this.simulationGame.saveState(this.statePool.obtain());
						for (int item = 0; distinct && item < committedStateCount; item++) {
							distinct = !Match.sameState(currentState, this.committedStates.get(item));
						}
						this.statePool.free(currentState);
						if (distinct) {
							this.cachedMove = actionValue;
							if (this.debug)
								Gdx.app.log("CrapetteAi", "Optimize selected move to "
									+ this.simulationGame.moveListener.describe(this.cachedMove));
						}
					}
				}
			} else if (this.debug) {
				this.simulationGame.loadState(originalState, false, true, true);
				this.simulationGame.getHistory();
				if (this.debug) Gdx.app.log("CrapetteAi", "[Selected move heuristic: "
					+ currentCable + "] " + this.simulationGame.moveListener.describe(this.cachedMove));
			}
		} else this.cachedMove = this.findPlayableMove(originalState);
		// Free committed states
		while (this.committedStates.size > committedStateCount) {
			this.statePool.free(this.committedStates.pop());
		}
		this.simulationGame.loadState(originalState, false, true, true);
		// Queue the steps of a composite move to be replayed on the next calls
		if (this.simulationGame.moveStacks.hasValue(this.cachedMove)) {
			this.simulationGame.getHistory();
			// A composite move is played one step at a time. The whole stack is queued, and each
			// step's resulting state is recorded for onStateChanged to match.
			this.queuedMoves.addAll(this.simulationGame.moveStacks.getSteps(this.cachedMove));
			for (int move = 0; move < this.queuedMoves.size; move++) {
				final var actionValue = this.queuedMoves.get(move);
				this.simulationGame.step(actionValue);
				this.pendingStates.add(this.simulationGame.saveState(this.statePool.obtain()));
			}
			this.cachedMove = this.queuedMoves.first();
		} else {
			// A single move still gets one pending state for onStateChanged to match against the
			// next live state.
			this.simulationGame.step(this.cachedMove);
			this.pendingStates.add(this.simulationGame.saveState(this.statePool.obtain()));
		}
		this.thinking = false;
		return this.cachedMove;
	}

	/**
	 * Expects the simulation at refState. It tries the getHistory moves in order and returns the
	 * first acceptable one, leaving the simulation after that move; the random fallback is stepped
	 * the same way.
	 */
	private int findPlayableMove(int[] refState) {
		for (int item = 0; item < this.simulationGame.getHistory().size; item++) {
			final int actionValue = this.simulationGame.getHistory().get(item);
			final var simulationRules = this.simulationGame.rules;
			SlotMap.SlotNode lastReserve = null;
			SlotMap.SlotNode targetedNode;
			// Flags a move from this player's cell slot to an empty reserve slot when the cell
			// slot node's prev is face up. lastReserve keeps that prev node for the look-ahead
			// check.
			if (simulationRules.hasValue(actionValue)
				&& simulationRules.getPileIndex(actionValue) == CrapetteGame.cellSlots[this.bitIndex]) {
				final int pileIndex = simulationRules.getTarget(actionValue);
				targetedNode = this.simulationGame.cardTable.slots[CrapetteGame.cellSlots[this.bitIndex]];
				if (targetedNode.prev != null && CardUtils.isFaceUp(targetedNode.prev)
					&& CrapetteGame.isReserveIndex(pileIndex)
					&& this.simulationGame.cardTable.isSlotEmpty(pileIndex)) {
					lastReserve = targetedNode.prev;
				} else {
					targetedNode = null;
				}
			} else {
				targetedNode = null;
			}
			this.simulationGame.step(actionValue);
			// A move that ends the game or the turn is taken as is
			if (this.simulationGame.isFinished()
				|| this.simulationGame.getActiveMask() - 1 != this.bitIndex)
			{
				return actionValue;
			}
			final var savedState = this.simulationGame.saveState(this.statePool.obtain());
			final int committedStateCount = this.committedStates.size;
			boolean movable = true;
			for (int stateIndex = 0; movable && stateIndex < committedStateCount; stateIndex++) {
				movable = !Match.sameState(savedState, this.committedStates.get(stateIndex));
			}
			// Each pass pushes the current state and lets a recursive findPlayableMove play on,
			// for at most 16 moves of this player. The move is then kept only if the game ended,
			// the cell slot's node gained a next node, or lastReserve is no longer in the cell
			// slot.
			if (movable && lastReserve != null) {
				final int stateIndex = this.committedStates.size;
				// Look ahead at most 16 moves of the same player
				for (int index2 = 0; !this.simulationGame.isFinished()
					&& this.simulationGame.getActiveMask() - 1 == this.bitIndex && index2 <= 15; index2++)
				{
					final var currentState = this.simulationGame.saveState(this.statePool.obtain());
					this.committedStates.add(currentState);
					this.findPlayableMove(currentState);
				}
				movable = this.simulationGame.isFinished()
					|| targetedNode.next != null
					|| this.simulationGame.cardTable.slotOf(lastReserve.key) != CrapetteGame.cellSlots[this.bitIndex];
				// Look-ahead states are popped and the simulation is reloaded to the position
				// after the candidate, which keeps the state this method promises on return.
				while (this.committedStates.size > stateIndex) {
					this.statePool.free(this.committedStates.pop());
				}
				this.simulationGame.loadState(savedState, false, true, true);
			}
			this.statePool.free(savedState);
			if (movable) return actionValue;
			// A rejected candidate is undone before the next one is tried.
			this.simulationGame.loadState(refState, false, true, true);
		}
		Gdx.app.log("CrapetteAi", "No valid action found : playing a random one");
		final int fallbackMove = this.simulationGame.getHistory().random();
		this.simulationGame.step(fallbackMove);
		return fallbackMove;
	}

	@Override
	public final void onFinish() {
	}
}
