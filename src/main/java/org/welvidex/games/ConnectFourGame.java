/*
 * Connect Four on the shared table model. There are 42 pieces: the first 21 belong to player 0 and
 * the rest to player 1, and they start in stock slots 7 and 8. Columns 0 to 6 take at most six
 * pieces each. update records one drop per open column. step applies a move and counts same-owner
 * runs through the new piece. On four or more it ends the game with the mover's mask; otherwise it
 * passes the turn and ends with result 0 if nothing is pending. The nested variant turns an AI
 * level into search limits and evaluation weights.
 */
package org.welvidex.games;

import org.welvidex.search.BitIndexedResource;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;

public final class ConnectFourGame extends TableGame<ConnectFourGame.ConnectFourVariant> {
	public static final int[] playerPieces = {7, 8};

	/**
	 * These are (column, row) steps for horizontal, rising diagonal, vertical and falling diagonal
	 * lines; step scans each one both forward and backward from the new piece.
	 */
	private static final int[][] DIRECTIONS = {
		{1, 0},
		{1, 1},
		{0, 1},
		{-1, 1},
	};
	static final int[] COLUMN_ORDER = {3, 2, 4, 5, 1, 0, 6};

	static int playerOf(int pieceIndex) {
		if (pieceIndex < 21) {
			return 0;
		}
		return 1;
	}

	public static boolean isSecondPlayerPiece(int pieceIndex) {
		return pieceIndex >= 7;
	}

	public ConnectFourGame(GameSetup<ConnectFourVariant> config0) {
		super(config0, 9, 21);
		for (int pieceRank = 0; pieceRank < 42; pieceRank++) {
			cardTable.addElement(
				new SlotMap.SlotNode(pieceRank),
				playerPieces[playerOf(pieceRank)]
			);
		}
		for (int pieceRank = 0; pieceRank < 42; pieceRank++) {
			final var piece = cardTable.getElement(pieceRank);
			cardTable.relocateElement(piece, playerPieces[playerOf(pieceRank)]);
		}
	}

	@Override public final Action<ConnectFourVariant, ? extends Match<ConnectFourVariant>> createController() {
		return new StateCopy<>(this, new ConnectFourGame(this.config));
	}

	@Override public final void step(int move) {
		super.step(move);

		// This is read before rotateMask, so it is the player who just moved. The column's count
		// minus one is the new piece's row, for example 0 for a column's first piece.
		final int movingPlayerMask = getActiveMask() - 1;
		final var targetSlot0 = rules.getTarget(move);
		final int targetPieceCount = cardTable.getSlotCount(targetSlot0) - 1;

		for (int dirIndex = 0; dirIndex < 4; ++dirIndex) {
			// Example: the mover holds columns 1, 2 and 4 of a row and drops in column 3, giving 1
			// + 1 + 2 = 4, a win. Each scan stops at an empty cell, an opponent piece or the board
			// edge.
			int consecutiveRun = 1;

			for (
				int scanColumn = targetSlot0 + DIRECTIONS[dirIndex][0],
				scanRow = targetPieceCount + DIRECTIONS[dirIndex][1];
				scanColumn >= 0 && scanColumn < 7 && scanRow >= 0 && scanRow < 6;
				scanColumn += DIRECTIONS[dirIndex][0],
				scanRow += DIRECTIONS[dirIndex][1]
			) {
				Slot piece = cardTable.getNodeInSlot(scanColumn, scanRow);
				if (piece == null) break;
				final int ownerMask = playerOf(piece.index);
				if (ownerMask != movingPlayerMask) break;
				consecutiveRun++;
			}
			for (
				int scanColumn = targetSlot0 - DIRECTIONS[dirIndex][0],
				scanRow = targetPieceCount - DIRECTIONS[dirIndex][1];
				scanColumn >= 0 && scanColumn < 7 && scanRow >= 0 && scanRow < 6;
				scanColumn -= DIRECTIONS[dirIndex][0],
				scanRow -= DIRECTIONS[dirIndex][1]
			) {
				Slot piece = cardTable.getNodeInSlot(scanColumn, scanRow);
				if (piece == null) break;
				final int ownerMask = playerOf(piece.index);
				if (ownerMask != movingPlayerMask) break;
				consecutiveRun++;
			}
			if (consecutiveRun >= 4) {
				endWithResult(getActiveMask());
				return;
			}
		}
		rotateMask();
		if (!hasPending()) {
			endWithResult(0);
			return;
		}
		notifyStart();
	}

	@Override public final void update() {
		final var pieceRank = playerPieces[getActiveMask() - 1];
		final var pieceNode = cardTable.slots[pieceRank];
		for (int columnIndex = 0; columnIndex < 7; columnIndex++) {
			final var slotIndex = COLUMN_ORDER[columnIndex];
			if (cardTable.getSlotCount(slotIndex) < 6) {
				record(this.rules.getIndexed(pieceNode, slotIndex));
			}
		}
	}

	public static final class ConnectFourVariant extends Preset<ConnectFourVariant> {
		private final int[] depthLimits = {1, 7, 10, 20, 42};
		private final int[] timeLimits = {500, 700, 900, 1100, 1300};

		public ConnectFourVariant(PlayerRegistry registry) {
			super(registry, "connect.four", 7, 0, 5, 5, 5, 0, new int[] {2});
			for (int i = 0; i < 5; i++) this.addSheet(registry.findProfile(PlayerRegistry.AI_IDS[i]));
		}

		@Override
		public final BitIndexedResource createHelper(int aiType, Match<ConnectFourVariant> instance, int player) {
			// depthLimits and timeLimits are indexed by aiType, so level 2 searches with depth
			// limit 10 and time limit 900. An aiType outside 0 to 4 throws here, before any
			// weights are set.
			final var aiInstance = new AlphaBetaSearch3((ConnectFourGame) instance, player,
				this.depthLimits[aiType], this.timeLimits[aiType]
			);
			// Level 0's negative weights make the evaluation subtract for its own threat cells and
			// add for the opponent's. Level 1 scores the upper of two vertically adjacent threat
			// cells as 0.
			switch (aiType) {
				case 0: aiInstance.setWeights(-256, -25600); break;
				case 1: aiInstance.setWeights(256, 0);       break;
				case 2: aiInstance.setWeights(256, 256);     break;
				case 3: aiInstance.setWeights(256, 25600);   break;
				case 4: aiInstance.setWeights(256, 25600);   break;
			}
			return aiInstance;
		}
	}
}
