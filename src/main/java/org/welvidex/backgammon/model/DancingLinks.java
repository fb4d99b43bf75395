package org.welvidex.backgammon.model;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

/**
 * Knuth's algorithm X with Dancing Links: finds a set of rows
 * that covers every column exactly once.
 *
 * @param <V> the value attached to each row
 */
public final class DancingLinks<V> {
   /**
    * Root of the ring of uncovered column headers; the search succeeds once it links only to
    * itself.
    */
   private final Node<V> head;
   private final Node<V>[] columns;
   public int solutions;
   /**
    * With recording 1 the chosen values are recorded and the search stops at the first solution;
    * with 0 it keeps going until solutions exceeds 1; other values stop at the first solution
    * without recording.
    */
   public int recording;
   private final Array<V> solution;

   /**
    * Create a new search field of w columns
    *
    * @param w the width
    */
   @SuppressWarnings("unchecked")
   public DancingLinks(final int w) {
      head = new Node<V>(null, null, -1, null);
      columns = new Node[w];
      for (int i = 0; i < w; i++) {
         // Passing head as R puts each header just left of head, so the ring runs in column order.
         columns[i] = new Node<V>(head, null, i, null);
      }
      solution = new Array<V>();
   }

   /**
    * Pass null as first to start a row, then the returned node for each further cell; each cell
    * goes to the end of the row ring and the bottom of its column.
    */
   public final Node<V> addRow(final Node<V> first, final int col, final V value) {
      // Keep track of the number of nodes in each column
      columns[col].size++;
      // Add the elements
      final Node<V> n = new Node<V>(first, columns[col], col, value);
      return first != null ? first : n;

   }

   /**
    * Shuffles the rows randomly, then searches for one solution.
    *
    * @return the values of the chosen rows, or null if there is no solution
    */
   public final Array<V> solve() {
      recording = 1;

      // Shuffle the rows: move randomly chosen rows to the end of their columns
      for (int i = 0; i < columns.length; i++) {
         Node<V> n;
         final int size_i = columns[i].size;
         // Once per row of this column
         for (int j = 0; j < size_i; j++) {
            // Travel down a random number of spaces
            n = columns[i];
            // Taking 1 to size_i steps from the header always lands on a row node of column i,
            // never on the header.
            for (int steps = MathUtils.random(1, size_i); steps > 0; steps--) {
               n = n.down;
            }
            // Unlink the other nodes of the row from their columns (unlink up/down)
            for (Node<V> i2 = n.right; i2 != n; i2 = i2.right) {
               i2.detachVertical();

            }

            // Re-add them at the end of their columns
            for (Node<V> i2 = n.right; i2 != n; i2 = i2.right) {
               i2.up = columns[i2.columnIndex].up;
               i2.down = columns[i2.columnIndex];
               i2.up.down = i2;
               i2.down.up = i2;
            }
         }
      }

      solution.clear();
      // The same Array instance is returned each time and cleared by the next call; values come in
      // choice order.
      return search() ? solution : null;
   }

   /**
    * Recursive search over the remaining columns.
    *
    * @return true if the search stopped on a solution
    */
   public final boolean search() {
      // Succeed if there are no more columns
      if (head.right == head) {
         solutions++;
         return true;
      }

      Node<V> choice = null;
      Node<V> element;
      Node<V> x;

      // Find the column with the fewest elements
      int sum = Integer.MAX_VALUE;
      // The strict comparison keeps the leftmost column among equal sizes; choice is non-null
      // because the ring is not empty here.
      for (x = head.right; x != head; x = x.right) {
         if (x.size < sum) {
            choice = x;
            sum = x.size;
         }
      }
      cover(choice.columnIndex);
      // For each element...
      for (element = choice.down; element != choice; element = element.down) {
         if (recording == 1) {
            solution.add(element.value);
         }

         // Make it a choice
         for (x = element.right; x != element; x = x.right) {
            cover(x.columnIndex);
         }

         // See if that works
         if (search() && (recording != 0 || solutions > 1)) {
            // Returns without uncovering, so the links stay covered for the solution found.
            return true;
         }

         // It doesn't, so reverse the elements
         for (x = element.left; x != element; x = x.left) {
            uncover(x.columnIndex);
         }

         if (recording == 1) {
            solution.pop();
         }

      }

      // None of the cells are actually choices, so reverse this whole thing
      uncover(choice.columnIndex);
      return false;
   }

   // Removes column c and the rows that cover it
   private void cover(final int c) {
      final Node<V> col = columns[c];
      // Delete corresponding column
      col.detachHorizontal();
      // For each row that matches
      for (Node<V> down_col = col.down; down_col != col; down_col = down_col.down) {
         // Delete that row
         for (Node<V> y = down_col.right; y != down_col; y = y.right) {
            y.detachVertical();
            columns[y.columnIndex].size--;
         }
      }
   }

   // Reverses cover(c)
   private void uncover(final int c) {
      final Node<V> col = columns[c];

      // For each row
      for (Node<V> up_col = col.up; up_col != col; up_col = up_col.up) {
         // Each element in the row..
         for (Node<V> w = up_col.left; w != up_col; w = w.left) {
            // Undo the delete
            columns[w.columnIndex].size++;
            w.restoreVertical();
         }
      }
      col.restoreHorizontal();
   }

   /**
    * The Node class is an element in a linked list
    */
   public static final class Node<V> {
      // Horizontal links
      Node<V> left;
      Node<V> right;
      // Vertical links
      Node<V> up;
      Node<V> down;
      V value = null;
      final int columnIndex;
      int size;

      /**
       * A non-null R puts this node just left of R, at the end of its row ring; a non-null D puts
       * it just above D, at the bottom of that column.
       */
      public Node(final Node<V> R, final Node<V> D, final int index, final V v) {
         if (R == null) {
            left = right = this;
         } else {
            left = R.left;
            right = R;
            left.right = this;
            right.left = this;
         }
         if (D == null) {
            up = down = this;
         } else {
            up = D.up;
            down = D;
            up.down = this;
            down.up = this;
         }
         columnIndex = index;
         value = v;
         size = 0;
      }

      /**
       * The node keeps its own up and down links so it can be relinked later; restores must run in
       * reverse order of detaches.
       */
      public final void detachVertical() {
         up.down = down;
         down.up = up;
      }

      public final void restoreVertical() {
         down.up = this;
         up.down = this;
      }

      public final void detachHorizontal() {
         right.left = left;
         left.right = right;
      }

      public final void restoreHorizontal() {
         left.right = this;
         right.left = this;
      }
   }
}
