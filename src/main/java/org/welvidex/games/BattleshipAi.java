package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.search.MoveSelector;

import java.util.Arrays;

/**
 * Battleship AI that scores every cell by how many ships may still lie
 * there, then fires at the currently highest-scoring unknown cell.
 *
 * <p>The implementation combines heuristic scoring with optional pseudo-random
 * noise to reduce predictability.
 */
public final class BattleshipAi extends MoveSelector implements Match.Listener {

    private final Battleship game;
    /**
     * Noise amplitude added to board scores.
     */
    private final int randomness;
    /**
     * Heat map score per cell.
     */
    private int[] cellScores;
    /**
     * 0: not shot yet, 1: hit, 2: missed or part of a sunk ship.
     */
    private int[] blocked;
    /**
     * Next ship to score; -2 when the scores must be rebuilt, -1 when done.
     */
    private int pendingIndex;
    /**
     * Best unblocked move encountered during fire selection.
     */
    private int bestMove;

    public BattleshipAi(Battleship battleshipgame, int state, int randomness) {
        super(state);
        this.game = battleshipgame;
        this.randomness = randomness;
        cellScores = new int[100];
        blocked = new int[100];
        // Removed again in dispose.
        game.addListener(this);
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void dispose() {
        super.dispose();
        game.removeListener(this);
    }

    @Override
    public final void onStateChanged() {
        // Every start makes the next pickMove rebuild blocked and the scores.
        pendingIndex = -2;
    }

    @Override
    public final int pickMove(int timeLimitMs) {
        if (game.isPlacing()) {
            //end placing when that move is available
            int move = game.placing.getAt(bitIndex);
            if (game.containsPending(move)) {
                return move;
            }
            return -1;
        } else if (game.getActiveMask() != mask) {
            //not this player's turn
            return -1;
        }
        // After a full rebuild the chosen move is reused until onStart resets the index.
        if (pendingIndex == -1) {
            return bestMove;
        }
        //offset of the opponent's board
        int opponent = 100 - (bitIndex == 0 ? 0 : 100);
        if (pendingIndex == -2) {
            //initialize our work variables
            int fleetSize = game.getFleetSize();
            Arrays.fill(blocked, 0);
            // 260 elements: 40 ships plus 110 markers per seat.
            for (int i = 0; i < 260; i++) {
                SlotNode element = game.cardTable.getElement(i);
                if (element.index == Battleship.ownerIds[bitIndex]) {
                    int slot = game.cardTable.slotOf(element.key);
                    if (!Battleship.isMarker(slot)) {
                        // A marker on a cell with a ship is a hit (1), otherwise a miss (2).
                        blocked[slot - opponent] = game.hasShipAt(slot) ? 1 : 2;
                    }
                }
            }
            //cells of sunk ships cannot hold another ship
            for (int s = 0; s < fleetSize; s++) {
                int id_ship = game.getSeatCell(s, 1 - bitIndex);
                SlotNode element = game.cardTable.findElementById(id_ship);
                if (game.isPlaceable(element)) {
                    int slot = game.cardTable.slotOf(element.key);
                    int shipLength = Battleship.getShipLength(id_ship);
                    int x = Battleship.getColumn(slot);
                    int y = Battleship.getRow(slot);
                    int direction = element.value;
                    for (int j = 0; j < shipLength; j++) {
                        // getRow already stripped the board offset, so this is the 0..99 index.
                        blocked[x + y * 10] = 2;
                        x += Battleship.DIRECTIONS[direction][0];
                        y += Battleship.DIRECTIONS[direction][1];
                    }
                }
            }
            //heat the board from scratch
            Arrays.fill(cellScores, Integer.MIN_VALUE + 1);
            // Ships are scored from the last index down; the loop below finishes all of them in
            // one call.
            pendingIndex = fleetSize - 1;
            bestMove = -1;
        }
        //add the heat of every ship still afloat
        while (pendingIndex >= 0) {
            int shipIndex = pendingIndex;
            int board_cols = game.getWidth();
            int board_rows = game.getHeight();
            int id_ship = game.getSeatCell(shipIndex, 1 - bitIndex);
            SlotNode element = game.cardTable.findElementById(id_ship);
            if (game.isPlaceable(element)) {
                //skip sunk ships
                pendingIndex--;
                continue;
            }
            int shipLength = Battleship.getShipLength(id_ship);
            // Scan the complete board.
            for (int cx = 0; cx < board_cols; cx++) {
                for (int cy = 0; cy < board_rows; cy++) {
                    // Try every direction.
                    for (int d = 0; d < 4; d++) {
                        int x = cx;
                        int y = cy;
                        //collision test
                        boolean valid = true;
                        int dscore = 0;
                        for (int j = 0; valid && j < shipLength; j++) {
                            int fill;
                            // fill is assigned only after the bounds test passes.
                            if (x < 0 || x >= 10 || y < 0 || y >= 10 || (fill = blocked[x + y * 10]) == 2) {
                                valid = false;
                                break;
                            } else if (fill == 1) {
                                dscore++;
                            }
                            x += Battleship.DIRECTIONS[d][0];
                            y += Battleship.DIRECTIONS[d][1];
                        }
                        if (valid) {
                            //Compute placement score
                            dscore = dscore * 100 + 1;
                            //Set score
                            x = cx;
                            y = cy;
                            for (int j = 0; j < shipLength; j++) {
                                cellScores[x + y * 10] += dscore;
                                x += Battleship.DIRECTIONS[d][0];
                                y += Battleship.DIRECTIONS[d][1];
                            }
                        }
                    }
                }
            }
            pendingIndex--;
        }
        //Add randomness to cell scores
        if (randomness != 0) {
            for (int i = 0; i < 100; i++) {
                // Adds 0..randomness inclusive per cell.
                cellScores[i] += MathUtils.random(randomness);
            }
        }
        //pick the unshot cell with the best score
        int scores = Integer.MIN_VALUE + 1;
        int slot = -1;
        for (int i = 0; i < 100; i++) {
            // Strict compare, so ties keep the lowest index.
            if (blocked[i] == 0 && cellScores[i] > scores) {
                scores = cellScores[i];
                slot = i;
            }
        }
        slot += opponent;
        //finding a move
        IntArray moves = game.getHistory();
        // The last listed slot move that targets the cell wins.
        for (int i = 0; i < moves.size; i++) {
            int move = moves.get(i);
            if (game.rules.hasValue(move)) {
                if (game.rules.getTarget(move) == slot) {
                    bestMove = move;
                }
            }
        }
        return bestMove;
    }
}
