package org.welvidex.games;

import org.welvidex.search.MoveSelector;

public final class BackgammonAi extends MoveSelector {
    private final BackgammonGame game;
    private int           chosenMove;
    private       int[][] moveCache;
    private final int     homeStart, homeEnd;

    /**
     * moveCache has four entries because a turn is at most four plays (doubles), and searchMoves
     * stops when the turn ends.
     */
    public BackgammonAi(BackgammonGame game, int character) {
        super(character);
        this.game = game;
        //One saved state per search depth
        moveCache = new int[4][];
        //Home board range
        homeEnd = character == 0 ? 23 : 5;
        // The home range is 18-23 for character 0 and 0-5 otherwise.
        homeStart = homeEnd - 5;
    }

    @Override
    public int pickMove(int length) {
        final int player = Integer.numberOfTrailingZeros(game.getActiveMask());
        if (player != bitIndex ||
            game.isFinished() ||
            game.getHistory().size == 0) return -1;


        //Maybe double it ?
        if (game.anyMatch(game.cubeAction)) {

            // Ratio of the two race counts, where lower is better and below 1 means ahead. A
            // proposed double is dropped above 1.6.
            final float ptc = evaluateRace(bitIndex) /
                evaluateRace(1 - bitIndex);

            //Answer a proposed double
            if (!game.anyMatch(game.dice)) {
                //Too far behind: drop
                if (ptc > 1.6f)
                    return game.cubeAction.getAt(game.cubeAction.dropCube);
                //Take the cube
                return game.cubeAction.getAt(game.cubeAction.takeCube);
            }
            //Before rolling: double when far ahead
            else {
                // The doubling threshold tightens as the cube grows: 0.6 at cube 1, 0.5 at 2, 0.4
                // at 4, and no doubling from 8 on.
                if (ptc < 0.6f && game.getCubeValue() < 2)
                    return game.cubeAction.getAt(game.cubeAction.doubleCube);
                if (ptc < 0.5f && game.getCubeValue() < 4)
                    return game.cubeAction.getAt(game.cubeAction.doubleCube);
                if (ptc < 0.4f && game.getCubeValue() < 8)
                    return game.cubeAction.getAt(game.cubeAction.doubleCube);
            }
        }

        //dice rolling
        if (game.anyMatch(game.dice)) {
            //select a dice but not the cube
            do {
                // Cube moves are pending alongside the rolls, so they are skipped here.
                chosenMove = game.getHistory().random();
            } while (game.cubeAction.hasValue(chosenMove));
            return chosenMove;
        }

        game.pause();
        // -2 marks that no line scored above zero; a random pending move is used in that case.
        chosenMove = -2;
        searchMoves(0, 0);
        game.resume();
        if (chosenMove == -2) chosenMove = game.getHistory().random();
        return chosenMove;
    }

    private float evaluateRace(int player) {
        // Distance still to go is 24 - p for player 0 and p + 1 for player 1. Checkers in 26/27
        // count 28 and those in 24/25 count nothing. The count starts at 1, so the ratio never
        // divides by zero.
        int incr = player == 0 ? 24 : -1;

        int start = player == 0 ? 0 : 16, p;
        float evalLength = 1;

        for (int i = 0; i < 15; i++) {
            p = game.cardTable.slotOf(game.cardTable.findElementById(start + i).key);
            if (BackgammonGame.isOffPoint(p)) evalLength += 28;
            else if (BackgammonGame.isPoint(p)) evalLength += Math.abs(incr - p);
        }

        return evalLength;
    }

    private int searchMoves(int actual, int step) {
        final int player = Integer.numberOfTrailingZeros(game.getActiveMask());
        if (game.isFinished()
            //Not my turn?
            || player != bitIndex
            //Dice to roll?
            || game.anyMatch(game.dice)
            //Deal over?
            || (game.containsPending(game.nextDeal))) return actual;

        //Save
        moveCache[step] = game.saveState(moveCache[step]);
        int iMoveData, n = game.getHistory().size;
        // maxEval starts at 0, so a line is chosen only when its total is positive.
        int maxEval = 0, me;
        for (int i = 0, m; i < n; i++) {
            m = game.getHistory().get(i);
            iMoveData = m;
            //From helps if point on bar
            int from = game.rules.getPileIndex(iMoveData);
            int to = game.rules.getTarget(iMoveData);
            int fromCount = game.cardTable.getSlotCount(from);
            int toCount = game.cardTable.getSlotCount(to);

            //Delta evaluation of this move
            me = 0;
            //taking the pip?
            if (fromCount == 1) me += 10;
            //my move kills the pip of opponent?
            if (toCount == 1 && (game.cardTable.slots[to].index >> 4) != bitIndex) me += 8;
            //making points 2 backs
            if (fromCount == 2) me -= 5;
            //making opp-points
            if (toCount == 1) me += 12;
            //empty target point
            if (toCount == 0) me -= 7;
            //too high on our side
            if (homeStart <= from && from <= homeEnd && (fromCount == 2 || fromCount == 3)) me -= 15;
            //Prioritize bearing off
            if (BackgammonGame.isBarPoint(to)) me += 50;

            //Apply
            game.step(iMoveData);

            //Search itself
            int sub = searchMoves(actual + me, step + 1);

            //Check maximum, at 1st level, select the move
            if (sub > maxEval) {
                // Only the top level records a move; deeper levels return just their best total.
                if (step == 0) chosenMove = iMoveData;
                maxEval = sub;
            }
            //Undo
            game.loadState(moveCache[step], false, true, true);
        }
        // The state is restored after every child, so the game is unchanged when this returns.
        return maxEval;
    }
}
