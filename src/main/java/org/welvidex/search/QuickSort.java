/*
 * Sorts A in place between lo and hi inclusive, using Hoare-style partitioning around the middle
 * element's value, and applies every swap to permutation so the two arrays stay aligned. The
 * descending version only flips the comparisons. Both return at once, leaving A untouched, when
 * permutation is null or empty.
 */
package org.welvidex.search;

public final class QuickSort
{
    public static void sortAscending(int[] permutation, int[] A, int lo, int hi)
    {
        if(permutation == null || permutation.length == 0)
            return ;

        if (lo >= hi)
            return;

        // The pivot is a value, not an index, so it stays valid while elements move; A {3,1,2}
        // with lo 0 and hi 2 uses 1.
        int mid = A[(lo + hi)/2];
        int l = lo;
        int r = hi;
        while (l <= r)
        {
            while (A[l] < mid) ++l;
            while (A[r] > mid) --r;
            // Both scans stop on values equal to mid, so equal values are swapped too and l and r
            // keep advancing.
            if (l <= r)
            {
                int tmp = A[l];

                A[l] = A[r];
                A[r] = tmp;

                tmp = permutation[l];
                permutation[l] = permutation[r];
                permutation[r] = tmp;

                ++l;
                --r;
            }
        }
        // After the loop r is below l, and lo to r and l to hi are sorted separately.
        if (lo < r)
                sortAscending(permutation, A, lo, r);
        if (hi > l)
                sortAscending(permutation, A, l, hi);
    }

    public static void sortDescending(int[] permutation, int[] A, int lo, int hi)
    {
        if(permutation == null || permutation.length == 0)
            return ;

        if (lo >= hi)
            return;

        int mid = A[(lo + hi)/2];
        int l = lo;
        int r = hi;
        while (l <= r)
        {
            while (A[l] > mid) ++l;
            while (A[r] < mid) --r;
            if (l <= r)
            {
                int tmp = A[l];

                A[l] = A[r];
                A[r] = tmp;

                tmp = permutation[l];
                permutation[l] = permutation[r];
                permutation[r] = tmp;

                ++l;
                --r;
            }
        }
        if (lo < r)
                sortDescending(permutation, A, lo, r);
        if (hi > l)
                sortDescending(permutation, A, l, hi);
    }
}
