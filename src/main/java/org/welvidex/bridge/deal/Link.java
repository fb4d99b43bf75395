package org.welvidex.bridge.deal;

import com.badlogic.gdx.utils.Pool;

/**
 * A stack of moves at a row and column position
 */
public final class Link implements Pool.Poolable {
    /**
     * Moves of the link, first one on top
     */
    public Card moves;

    /**
     * Position in the line
     */
    public int row;
    /**
     * Position in the column
     */
    public int column;
    /**
     * Next link in the column
     */
    public Link nextInColumn,
    /**
     * Previous link in the column
     */
    prevInColumn;
    /**
     * Previous move of the moves list saved before a merge
     */
    Card mergedMove;
    /**
     * square.index is read elsewhere as the owning seat index.
     */
    Seat square;
    /**
     * Link this one has been merged into
     */
    Link mergedLink;
    /**
     * The link after it in the row
     */
    public Link nextInRow,
    /**
     * The link before it in the row
     */
    prevInRow;

    /**
     * row comes from the first move. column is not set here; it is left to the column renumbering.
     */
    public Link assign(Seat square, Card moves) {
        this.square = square;
        this.moves = moves;
        row = moves.row;
        return this;
    }

    Link() {
    }

    /**
     * row, column and mergedMove are not cleared. assign and renumbering set them again.
     */
    @Override
    public void reset() {
        moves = null;
        mergedLink = null;
        square = null;
        nextInRow = prevInRow = null;
        nextInColumn = prevInColumn = null;
    }

    /**
     * Recursively release the links following in the column
     */
    public void release(Pool<Link> pool) {
        // Frees this link and every link below it in the column, recursively.
        if (nextInColumn != null) {
            nextInColumn.release(pool);
        }
        pool.free(this);
    }

    /**
     * Walks the whole move list. Returns 0 when moves is null.
     */
    public int countMoves() {
        Card node = moves;
        int count = 0;
        while (node != null) {
            count++;
            node = node.next;
        }
        return count;
    }

    @Override
    public String toString() {
        // Columns 10 and up print as letters. For example, row 3, column 11 gives "R3.B".
        String result = "R" + (Integer.toString(row) + "." + (column < 10 ? Integer
                        .toString(column) : "" + (char) ('A' + (column - 10))));
        result += " [";
        Card node = moves;
        while (node != null) {
            if (node != moves) {
                result += ", ";
            }
            result += node.formatName();
            node = node.next;
        }
        result += "]";
        return result;
    }
}
