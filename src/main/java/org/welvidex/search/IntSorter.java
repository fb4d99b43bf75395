/*
 * Runs an in-place quickselect over the used part of an IntArray, with an ordering supplied by the
 * subclass, median-of-three pivots and Lomuto partitioning. The array is held in a field that the
 * helpers share during one call.
 */
package org.welvidex.search;

import com.badlogic.gdx.utils.IntArray;

public abstract class IntSorter {
    private int[] items;

    public final int sort(IntArray intArray) {
        int[] itms = intArray.items;
        final int size = intArray.size;
        this.items = itms;
        // With k fixed at 1, the recursion never leaves left 0, so a non-empty array returns index
        // 0 after the smallest value by compare has been moved there; the rest stays only partly
        // ordered.
        return quickSelect(0, size - 1, 1);
    }

    protected abstract int compare(int value1, int value2);

    private int partition(int left, int right, int pivotIndex) {
        int pivotValue = items[pivotIndex];
        // Parks the pivot at right so the scan over left to right-1 never moves it; the final swap
        // places it at storeIndex.
        swap(right, pivotIndex);
        int storeIndex = left;
        for (int i = left; i < right; i++) {
            // Only strictly smaller values go before storeIndex, so values equal to the pivot end
            // up after it.
            if (compare(items[i], pivotValue) < 0) {
                swap(storeIndex, i);
                storeIndex++;
            }
        }
        swap(right, storeIndex);
        return storeIndex;
    }

    private int quickSelect(int left, int right, int k) {
        if (left == right) {
            // If the list contains only one element,
            // return its index
            return left;
        }

        // Select a pivotIndex between left and right
        int pivotIndex = medianOfThree(left, right);
        pivotIndex = partition(left, right, pivotIndex);

        // The pivot is in its final sorted position
        int nbMmoves = pivotIndex - left + 1;
        // nbMmoves counts the elements from left through the pivot. For example, left 2 and pivot
        // 4 give 3, so k 3 stops here and k 5 recurses right with k 2.
        if (nbMmoves != k) {
            if (k < nbMmoves) {
                pivotIndex = quickSelect(left, pivotIndex - 1, k);
            } else {
                pivotIndex = quickSelect(pivotIndex + 1, right, k - nbMmoves);
            }
        }
        return pivotIndex;
    }

    private int medianOfThree(int left, int right) {
        int v0 = items[left], v0i = left;
        int m1 = (left + right) / 2, v1 = items[m1];
        int v2 = items[right], v2i = right;
        // Picks the index holding the middle of the three values. For example, 5, 1, 3 returns
        // right, because 5 > 1, 1 < 3 and 5 > 3.
        if (compare(v0, v1) > 0) {
            if (compare(v1, v2) > 0) return m1;
            if (compare(v0, v2) > 0) return v2i;
            return v0i;
        } else {
            if (compare(v0, v2) > 0) return v0i;
            if (compare(v1, v2) > 0) return v2i;
            return m1;
        }
    }

    private void swap(int i, int j) {
        int[] arr = items;
        int tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
    }
}
