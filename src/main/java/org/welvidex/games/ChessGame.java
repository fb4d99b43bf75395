/*
 * Runs chess on a 68-slot table. Slots 0 to 63 are board cells numbered x + y * 8. Slots 64 and 65
 * (whiteIds) are capture piles and 66 and 67 (blackIds) are promotion reserves, one of each per
 * side. A node's index encodes its piece: bit 4 is the side, and pieceKind reads the kind from
 * bits 0 to 3. A private engine Position mirrors the table: update records the legal moves and any
 * draw claim as action ids, step applies a chosen id to the table and then replays it on the
 * Position, and gameState keeps castling, en passant, counters and check so syncBoard can match or
 * rebuild the Position. DrawTracker packs draw claims and their answers into action ids carrying a
 * cause and a validation mask.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Collections;
import java.util.List;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.util2.StringUtils;
import com.b.a.chess.CastlingRight;
import com.b.a.chess.Move;
import com.b.a.chess.MoveGenerator;
import com.b.a.chess.Position;
import com.b.a.chess.Undo;
import com.dorvolio.engine.Color;
import com.dorvolio.engine.hash.PawnTable;
import com.dorvolio.engine.hash.TranspositionTable;
import com.dorvolio.engine.pieces.Bishop;
import com.dorvolio.engine.pieces.King;
import com.dorvolio.engine.pieces.Knight;
import com.dorvolio.engine.pieces.Pawn;
import com.dorvolio.engine.pieces.Piece;
import com.dorvolio.engine.pieces.Queen;
import com.dorvolio.engine.pieces.Rook;
import com.game.engine.chess.board.File;
import com.game.engine.chess.board.Rank;
import com.game.engine.chess.board.Square;
import com.melnorex.engine.util.GameStatus;
import com.melnorex.engine.util.StatusChecker;

public final class ChessGame extends TableGame<ChessGame.ChessLevels> {


    /**
     * Slots 64 and 65 receive captured pieces, chosen by the captured piece's side bit. The
     * constructor also starts all 32 regular pieces here before placing them on the board.
     */
    public static final int[] whiteIds = {64, 65};
    /**
     * Slots 66 and 67 hold each side's promotion reserve of eight rooks, eight knights, eight
     * bishops and eight queens, and they take the pawn removed on promotion.
     */
    public static final int[] blackIds = {66, 67};
    /**
     * When true, step skips the table swap of a promoting pawn for a reserve piece, while the
     * engine move still carries the promotion.
     */
    public boolean enPassantDisabled = false;
    /**
     * The row is the side bit and the column is the kind from pieceKind: 0 pawn, 1 rook, 2 knight,
     * 3 bishop, 4 queen, 5 king.
     */
    private final Piece[][] pieceTypes = {
            {Pawn.white, Rook.white, Knight.white,
                    Bishop.white, Queen.white, King.white},
            {Pawn.black, Rook.black, Knight.black,
                    Bishop.black, Queen.black, King.black}
    };
    /**
     * Builds and reads the draw action ids, attached to the table's moveListener.
     */
    public final DrawTracker drawTracker;
    /**
     * Five values: 0 castling bits (1 white queenside, 2 white kingside, 4 black queenside, 8
     * black kingside), 1 en passant cell or -1, 2 and 3 counters mirrored from board.ply and
     * board.halfmoveClock, and 4 the flag isCheck reads.
     */
    private final IntValueArray gameState;
    /**
     * Engine copy that step replays each board move on and that update reads for legal moves and
     * status.
     */
    private final Position board;


    public ChessGame(GameSetup<ChessLevels> config) {
        super(config, 68, 64, new IntValueArray(5));
        drawTracker = new DrawTracker(moveListener);
        gameState = getModule(IntValueArray.class);

        // Nodes 0 to 15 (side 0) start in slot 64 and nodes 16 to 31 (side 1) in slot 65, until
        // the placements below move them.
        for (int i = 0; i < 32; i++) {
            cardTable.addElement(new SlotNode(i), whiteIds[(i & 0x10) >> 4]);
        }
        // Reserve nodes reuse the indices 8, 10, 12 and 14 for side 0 and 24, 26, 28 and 30 for
        // side 1, eight of each, which pieceKind reads as rook, knight, bishop and queen.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                int start = (i << 4) + 8 + j * 2;
                for (int k = 0; k < 8; k++) {
                    cardTable.addElement(new SlotNode(start), blackIds[i]);
                }
            }
        }
        // Indices 0 to 7 and 16 to 23 have bit 3 clear, so they are pawns, placed on rows 1 and 6.
        for (int i = 0; i < 8; i++) {
            placePiece(cardTable.findElementById(i), i, 1);
            placePiece(cardTable.findElementById(i | 0x10), i, 6);
        }
        // The low bits give the back-row order rook, knight, bishop, queen, king, bishop, knight,
        // rook for x 0 to 7, with side 0 on row 0 and side 1 on row 7.
        placePiece(cardTable.findElementById(0x08), 0, 0);
        placePiece(cardTable.findElementById(0x0A), 1, 0);
        placePiece(cardTable.findElementById(0x0C), 2, 0);
        placePiece(cardTable.findElementById(0x0E), 3, 0);
        placePiece(cardTable.findElementById(0x0F), 4, 0);
        placePiece(cardTable.findElementById(0x0D), 5, 0);
        placePiece(cardTable.findElementById(0x0B), 6, 0);
        placePiece(cardTable.findElementById(0x09), 7, 0);
        placePiece(cardTable.findElementById(0x18), 0, 7);
        placePiece(cardTable.findElementById(0x1A), 1, 7);
        placePiece(cardTable.findElementById(0x1C), 2, 7);
        placePiece(cardTable.findElementById(0x1E), 3, 7);
        placePiece(cardTable.findElementById(0x1F), 4, 7);
        placePiece(cardTable.findElementById(0x1D), 5, 7);
        placePiece(cardTable.findElementById(0x1B), 6, 7);
        placePiece(cardTable.findElementById(0x19), 7, 7);

        // all castling rights, no en passant cell, cleared counters
        gameState.setValue(0, 0xf);
        gameState.setValue(1, -1);
        gameState.setValue(2, 0);
        gameState.setValue(3, 0);

        // The reset position is then matched against, or rebuilt from, the table just set up.
        board = Position.INSTANCE.copy();
        board.reset();
        syncBoard(board);
    }

    /**
     * Also releases the engine's shared TranspositionTable, which ChessAi clears and searches
     * with, and the PawnTable.
     */
    @Override
    public final void dispose() {
        super.dispose();

        TranspositionTable.release();
        PawnTable.release();
    }

    /**
     * Pairs this game with a fresh ChessGame built from the same config.
     */
    @Override
    public final Action<ChessLevels, ? extends Match<ChessLevels>> createController() {
        return new StateCopy<>(this, new ChessGame(config));
    }


    @Override
    public final PileAccessor onFinish() {
        return new PileAccessor(moveListener, cardTable, 3);
    }

    /**
     * Moves a node to cell x + y * 8; for example, (4, 0) goes to 4 and (3, 7) to 59.
     */
    private void placePiece(SlotNode node, int x, int y) {
        cardTable.relocateElement(node, x + y * 8);
    }

    /**
     * The caller's flags are ignored and false is passed for all three. The engine board is then
     * matched or rebuilt from the loaded table, and setDirty(true) is called.
     */
    @Override
    public final void loadState(int[] data, boolean networkMode, boolean first, boolean shuffle) {
        super.loadState(data, false, false, false);
        syncBoard(board);
        setDirty(true);
    }

    // Brings the engine board in line with the table, rebuilding it only when no nearby position matches
    final void syncBoard(Position board) {
        // Cheap checks come first: the current position, then after board.switchSide(), then one step back
        // on the undo stack, then each move from MoveGenerator.legalMoves. Only when all of these fail is the
        // board rebuilt from the table.
        if (matchesPosition(board)) {
            return;
        }
        // A flipped side alone can explain a mismatch, as after a draw answer that only rotates
        // the turn. The flip is undone if it does not match.
        board.switchSide();
        if (matchesPosition(board)) {
            return;
        }
        board.switchSide();
        List<Undo> undoStack = Collections.unmodifiableList(board.history);

        if (undoStack.size() > 0) {
            // The move is read before undoMove removes it from the history, so it can be replayed
            // if the earlier position does not match either.
            Move lastMove = undoStack.get(undoStack.size() - 1).move;
            board.undoMove();
            if (matchesPosition(board)) {
                return;
            }
            board.makeMove(lastMove);
        }
        List<Move> moves = MoveGenerator.legalMoves(board);
        // Each legal move is made and taken back unless the result matches, which covers a table
        // that is one move ahead.
        for (Move move : moves) {
            board.makeMove(move);
            if (matchesPosition(board)) {
                return;
            }
            board.undoMove();
        }
        // From here the engine board is rebuilt from scratch. Each occupied cell gets the piece
        // its node's index names, and then the side, castling, en passant and counters come from
        // the table and gameState.
        board.clear();

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int lid = y * 8 + x;
                if (cardTable.isSlotEmpty(lid)) {
                    continue;
                }
                SlotNode node = cardTable.slots[lid];
                Piece pc = pieceFor(node.index);
                board.putPiece(pc, squareAt(x, y));
            }
        }

        // An active mask of 1 means white; any other value means black.
        Color active = getActiveMask() == 1 ? Color.WHITE : Color.BLACK;

        if (active != board.sideToMove) {
            board.switchSide();
        }

        int xstate = gameState.values[0];
        if (xstate != 0) {
            if ((xstate & 1) != 0) {
                board.grantCastlingRight(CastlingRight.WHITE_QUEENSIDE);
            }
            if ((xstate & 2) != 0) {
                board.grantCastlingRight(CastlingRight.WHITE_KINGSIDE);
            }
            if ((xstate & 4) != 0) {
                board.grantCastlingRight(CastlingRight.BLACK_QUEENSIDE);
            }
            if ((xstate & 8) != 0) {
                board.grantCastlingRight(CastlingRight.BLACK_KINGSIDE);
            }
        }
        xstate = gameState.values[1];
        if (xstate != -1) {
            // Decodes the cell the way step encodes it: cell 20 gives x 4 and y 2, and squareAt
            // maps y to rank index 7 - y.
            board.setEnPassantSquare(squareAt(xstate & 7, (xstate >> 3) & 7));
        }
        board.halfmoveClock = gameState.values[3];
        board.ply = gameState.values[2];
    }

    private boolean matchesPosition(Position board) {
        // True only when both counters, the side to move, every cell, all four castling rights and
        // the en passant square agree. The cheap scalar checks come before the 64-cell scan.
        int hca = gameState.values[3];
        int hcs = board.halfmoveClock;
        if (hca != hcs) {
            return false;
        }
        hca = gameState.values[2];
        hcs = board.ply;
        if (hca != hcs) {
            return false;
        }
        // sideToMove() also covers a finished game, where the side comes from the result instead
        // of the active mask.
        if ((sideToMove() == 0 ? Color.WHITE : Color.BLACK) != board.sideToMove) {
            return false;
        }

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int lid = y * 8 + x;
                Piece pc = board.pieceAt(squareAt(x, y));
                if (cardTable.isSlotEmpty(lid)) {
                    if (pc != null) {
                        return false;
                    }
                    continue;
                }
                SlotNode node = cardTable.slots[lid];
                if (!pieceFor(node.index).equals(pc)) {
                    return false;
                }
            }
        }

        int xstate = gameState.values[0];
        // Fails when a bit and the engine right disagree: the bit is clear while the right is
        // held, or the bit is set while the right is missing.
        if (((xstate & 1) == 0) == board.hasCastlingRight(CastlingRight.WHITE_QUEENSIDE)) {
            return false;
        }
        if (((xstate & 2) == 0) == board.hasCastlingRight(CastlingRight.WHITE_KINGSIDE)) {
            return false;
        }
        if (((xstate & 4) == 0) == board.hasCastlingRight(CastlingRight.BLACK_QUEENSIDE)) {
            return false;
        }
        if (((xstate & 8) == 0) == board.hasCastlingRight(CastlingRight.BLACK_KINGSIDE)) {
            return false;
        }

        xstate = gameState.values[1];
        if (xstate == -1) {
            return board.enPassantSquare == null;
        }
        return squareAt(xstate & 7, (xstate >> 3) & 7).equals(board.enPassantSquare);
    }

    /**
     * For example, index 0x1E has side bit 1 and kind 4, giving Queen.black, and index 5 has bit 3
     * clear, giving Pawn.white.
     */
    private Piece pieceFor(int index) {
        return pieceTypes[(index & 0x10) >> 4][pieceKind(index)];
    }

    /**
     * Table rows run opposite to engine ranks, so y 0 is rank index 7 and y 7 is rank index 0.
     */
    private static Square squareAt(int x, int y) {
        return Square.of(File.fromIndex(x), Rank.fromIndex(7 - y));
    }

    @Override
    public final void step(final int lid) {
        // The base step runs first, so for a board move the node read from slot to below is taken
        // as the moving piece.
        super.step(lid);
        // Draw ids are handled by validation mask. Mask 3 ends the game as a draw, and mask 0
        // passes the turn without changing the board. Any other mask replaces the recorded options
        // with exactly two answers for the same cause, masks 3 and 0, and hands the turn over.
        if (drawTracker.hasValue(lid)) {
            if (drawTracker.getValidationMask(lid) == 0x03) {
                endWithResult(0);
                return;
            } else if (drawTracker.getValidationMask(lid) == 0x00) {
                rotateMask();
                setDirty(true);
                return;
            } else {
                flush();
                history.clear();
                record(drawTracker.getIndexed(3, drawTracker.getCause(lid)));
                record(drawTracker.getIndexed(0, drawTracker.getCause(lid)));
                rotateMask();
            }
        } else {
            // For a board move, from and to are cells x + y * 8, and the moved node's index gives
            // its side and kind.
            int from = this.rules.getPileIndex(lid);
            int to = this.rules.getTarget(lid);
            int ty = (to >> 3) & 7;
            SlotNode node = cardTable.slots[to];
            int side = (node.index & 0x10) >> 4;
            int piece = pieceKind(node.index);
            Square prevSquare = squareAt(from & 7, (from >> 3) & 7);
            Square currentSquare = squareAt(to & 7, ty);
            Piece capturedPiece = null;
            Piece promotedPiece = null;

            // When the moved node's key has bits in elementMask, the node at position 0 of the
            // target slot is treated as captured and sent to the whiteIds pile of its side.
            if ((node.key & cardTable.elementMask) > 0) {
                SlotNode xnode = cardTable.getNodeInSlot(to, 0);
                cardTable.relocateElement(xnode, whiteIds[(xnode.index & 0x10) >> 4]);
                capturedPiece = pieceFor(xnode.index);
            }
            // getFlags gives the promotion kind as a pieceTypes column, or 0 for none.
            int promo = this.rules.getFlags(lid);
            if (promo > 0) promotedPiece = pieceTypes[side][promo];
            if (promo > 0 && !enPassantDisabled) {
                // swap the pawn for a reserve piece of the promoted kind
                SlotNode xnode = cardTable.slots[to];
                cardTable.relocateElement(xnode, blackIds[(xnode.index & 0x10) >> 4]);
                xnode = cardTable.slots[blackIds[side]];
                // Walks the reserve from the slot's head through prev links to the first node of
                // the wanted kind.
                for (; xnode != null; xnode = xnode.prev) {
                    if (pieceKind(xnode.index) == promo) {
                        break;
                    }
                }
                cardTable.relocateElement(xnode, to);
            }

            // gameState.values[1] still holds the cell from the previous move, because it is
            // rewritten only after board.makeMove. The taken pawn sits one row back: to 20 (y 2) clears
            // 28, and to 44 (y 5) clears 36.
            if (piece == 0 && to == gameState.values[1]) {
                int dest = to + (ty < 4 ? 8 : -8);
                SlotNode xnode = cardTable.slots[dest];
                cardTable.relocateElement(xnode, whiteIds[(xnode.index & 0x10) >> 4]);
                capturedPiece = pieceFor(xnode.index);
            }
            // Castling shows up as the king moving two cells, and the rook follows with the slot's
            // head node. From 4 to 6 on row 0, the rook moves from 7 to 5; from 4 to 2, it moves
            // from 0 to 3.
            if (piece == 5) {
                if (to == from + 2) {
                    int y = (to >> 3) & 7;
                    cardTable.moveSlotHead(y * 8 + 7, y * 8 + 5);
                } else if (to == from - 2) {
                    int y = (to >> 3) & 7;
                    cardTable.moveSlotHead(y * 8 + 0, y * 8 + 3);
                }
            }

            // Built after the table changes, so capturedPiece also covers an en passant capture.
            Move move = new Move(prevSquare, currentSquare, capturedPiece, promotedPiece);
            board.makeMove(move);

            // gameState is refreshed from the engine after makeMove, so syncBoard and isCheck see
            // the counters, turn, rights and check flag it produced.
            gameState.setValue(3, board.halfmoveClock);
            gameState.setValue(2, board.ply);
            setActiveMask(board.sideToMove == Color.WHITE ? 1 : 2);
            gameState.setValue(4, board.isOpponentKingAttacked() ? 1 : 0);

            int xstate = board.hasCastlingRight(CastlingRight.WHITE_QUEENSIDE) ? 1 : 0;
            if (board.hasCastlingRight(CastlingRight.WHITE_KINGSIDE)) {
                xstate |= 2;
            }
            if (board.hasCastlingRight(CastlingRight.BLACK_QUEENSIDE)) {
                xstate |= 4;
            }
            if (board.hasCastlingRight(CastlingRight.BLACK_KINGSIDE)) {
                xstate |= 8;
            }

            gameState.setValue(0, xstate);
            Square ep = board.enPassantSquare;
            // Inverse of squareAt: file index plus (7 - rank index) * 8.
            gameState.setValue(1, ep == null ? -1 : ep.file.index + (7 - ep.rank.index) * 8);
            GameStatus gs = StatusChecker.getStatus(board);
            if (gs == GameStatus.STALEMATED) {
                endWithResult(0);
                return;
            } else if (gs == GameStatus.CHECKMATED) {
                // After makeMove the active mask names the mated side, so the result is the other
                // mask: mask 1 gives 2, and mask 2 gives 1.
                endWithResult(3 - getActiveMask());
                return;
            }
        }

        // Reached after a normal move and after a draw claim. Accept and decline answers return
        // before this point.
        notifyStart();
    }

    /**
     * Turns an engine move into the table's action id, using the cell numbering step decodes. File
     * 4 at rank index 1 gives x 4, y 6 and cell 52. ChessAi returns these ids, and update records
     * one for every legal move.
     */
    final int evaluateMove(Move move) {
        int fx = move.from.file.index;
        int fy = 7 - move.from.rank.index;
        int tx = move.to.file.index;
        int ty = 7 - move.to.rank.index;
        int from = fx + fy * 8;
        int to = tx + ty * 8;
        // promotion piece kind as indexed in pieceTypes, 0 for none
        int promo = 0;

        // Kinds follow the pieceTypes columns: Queen is 4, Rook is 1, Knight is 2 and Bishop is 3.
        if (move.promotion instanceof Queen) {
            promo = 4;
        }
        if (move.promotion instanceof Rook) {
            promo = 1;
        }
        if (move.promotion instanceof Knight) {
            promo = 2;
        }
        if (move.promotion instanceof Bishop) {
            promo = 3;
        }
        return this.rules.getIndexed(cardTable.encodeKey(from, 0), to, false, promo);
    }

    /**
     * First records a draw claim when the engine reports one, tagged with the active mask and with
     * cause 3 for material, 1 for the fifty-move rule or 2 for repetition. Then it records one id
     * for each legal move.
     */
    @Override
    public final void update() {
        switch (StatusChecker.getStatus(board)) {
            case DRAW_MATERIAL:
                record(drawTracker.getIndexed(getActiveMask(), 3));
                break;
            case DRAW_BY_50:
                record(drawTracker.getIndexed(getActiveMask(), 1));
                break;
            case DRAW_REP:
                record(drawTracker.getIndexed(getActiveMask(), 2));
                break;
            default:
                break;
        }
        for (Move move : MoveGenerator.legalMoves(board)) {
            record(evaluateMove(move));
        }
    }

    /**
     * Reads the flag that step stores from isOpponentKingAttacked after each board move. Draw ids
     * leave it unchanged.
     */
    public final boolean isCheck() {
        return gameState.values[4] != 0;
    }

    public static boolean isBlackId(int id) {
        return (id == blackIds[0]) || (id == blackIds[1]);
    }

    public static boolean isWhiteId(int id) {
        return (id == whiteIds[0]) || (id == whiteIds[1]);
    }

    /**
     * Gives 0 for white and 1 for black. During play, mask 1 gives 0 and mask 2 gives 1. Once the
     * game is finished the value comes from the result: after a checkmate with result 2 it is 1 -
     * 1 = 0, the mated side, which matches the engine's side to move.
     */
    private int sideToMove() {
        int m = getActiveMask();
        int t = Integer.numberOfTrailingZeros(m);
        return isFinished() ? (1 - Integer.numberOfTrailingZeros(getResult())) : t;
    }


    public static final class ChessLevels extends Preset<ChessLevels> {

        public ChessLevels(PlayerRegistry registry) {
            super(registry, "chess", 6, 0, 5, 7, 20, 2, new int[]{2});
            // Adds the profiles of the first five AI ids, one for each level that createHelper
            // handles.
            for (int i = 0; i < 5; i++) {
                addSheet(registry.findProfile(PlayerRegistry.AI_IDS[i]));
            }
        }

        @Override
        public final BitIndexedResource createHelper(int level, Match<ChessLevels> match, int seat) {
            // Each level sets the search depth, the time budget in ms and the evaluator level.
            // Level 0 has no depth limit and uses the scaled-down weights. Levels 3 and 4 share
            // the full weights and differ only in depth and time. Any other level throws.
            switch (level) {
                case 0:
                    return new ChessAi((ChessGame) match, seat, 0, 1000, 0);
                case 1:
                    return new ChessAi((ChessGame) match, seat, 3, 2000, 1);
                case 2:
                    return new ChessAi((ChessGame) match, seat, 5, 3000, 2);
                case 3:
                    return new ChessAi((ChessGame) match, seat, 10, 6000, 3);
                case 4:
                    return new ChessAi((ChessGame) match, seat, 30, 8000, 4);
                default:
                    throw new GdxRuntimeException("Unsupported Ai requested for chess : " + level);
            }
        }

    }

    /**
     * Packs two fields into an action id: field 0 is the cause and field 1 is the validation mask.
     */
    public static final class DrawTracker extends BitFieldView {

        public DrawTracker(StateTree stateTree) {
            super(stateTree, 2, 2);
        }

        /**
         * Takes the mask first and the cause second, and passes them to the base in the opposite
         * order.
         */
        @Override
        public final int getIndexed(int mask, int cause) {
            return super.getIndexed(cause, mask);
        }

        public final int getCause(int fid) {
            return extractBits(fid, 0);
        }

        public final int getValidationMask(int fid) {
            return extractBits(fid, 1);
        }

        @Override
        public final String describe(int data) {
            return StringUtils.format("%08x [Draw with validation mask: %d, cause: %d]", data, extractBits(data, 1), extractBits(data, 0));
        }
    }

    /**
     * Cells below 64 are board squares; 64 to 67 are piles.
     */
    public static boolean isOnBoard(int xy) {
        return xy < 64;
    }

    public static int fileOf(int xy) {
        return xy & 7;
    }

    /**
     * For example, cell 44 gives rank 5, and fileOf gives file 4.
     */
    public static int rankOf(int xy) {
        return (xy >> 3) & 7;
    }

    /**
     * Shifts by four bits and sets the low four, so 3 becomes 0x3F.
     */
    public static int toBoardIndex(int xy) {
        return (xy << 4) | 0xf;
    }

    public static int toIndex(int x, int y) {
        return x + y * 8;
    }

    /**
     * Bit 3 clear means pawn. Otherwise the low three bits pair up into the pieceTypes columns: 8
     * and 9 are rooks, and 15 is the king.
     */
    public static int pieceKind(int index) {
        if ((index & 8) == 0) {
            return 0;
        }
        switch (index & 7) {
            case 0:
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Bit 4 of the index, used as the pieceTypes row.
     */
    public static int sideOf(int index) {
        return (index & 0x10) >> 4;
    }
}
