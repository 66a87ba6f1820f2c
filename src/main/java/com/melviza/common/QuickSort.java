package com.melviza.common;

import java.util.ArrayList;

/**
 * An implementation of quick sort.
 */
public class QuickSort {
    /**
     * Utility method that adds a sort argument onto a stack.
     */
    private static void addSort(ArrayList<QuickSortArg> stack, int left, int len) {
        stack.add(new QuickSortArg(left, len));
    }

    /**
     * Internal method that quick sorts a section of an array.
     */
    private static void quickSort(ArrayList<QuickSortArg> stack, QuickSortObject[] ar, int left, int len) {
        int right = left + len;
        int idx;

        String pfx = "";
        boolean verbose = false;

        if (verbose)
            DBG.write(pfx + "Quicksort(" + left + "," + len + ") on an array that is " + ar.length + " long");

        for (;;) {
            idx = left;
            // The pivot is ar[left]. Each larger item is shifted in front of it, keeping relative
            // order on both sides. Afterwards [left, idx) is larger, idx holds the pivot, and the
            // rest are less or equal.
            long ts = ar[idx].getValueForSorting();

            QuickSortObject qso;
            int i, j;

            for (i = idx + 1; i < right; i++) {
                // Look for items larger than the pivot.
                qso = ar[i];

                if (qso.getValueForSorting() > ts) {
                    // Found a larger item to the right of the pivot:
                    // shift the block up one place and put it before the pivot.

                    for (j = i; j > idx; j--)
                        ar[j] = ar[j-1];

                    ar[idx] = qso;
                    idx++;
                }
            }

            // The pivot was the largest and is already in place, so retry on the rest rather than
            // push an empty range.
            if (idx == left && len > 1) {
                left++;
                len--;
                continue;
            }

            // The pivot was the smallest and sits at the end, so drop it and retry.
            if (idx == right - 1 && len > 1) {
                right--;
                len--;
                continue;
            }

            break;
        }

        if (idx > left)
            addSort(stack, left, idx - left);

        // Only non-empty ranges are pushed, and the pivot itself is excluded from both.
        if ((idx < (right - 1)) && (idx > left))
            addSort(stack, idx + 1, right - (idx + 1));
    }

    /**
     * Quick sort an array as a block (descending order).
     */
    public static void sort(QuickSortObject[] ar) {
        sort(ar, 0, ar.length);
    }

    /**
     * Quick sort an array in descending order. Pass an array, the start offset and the number of
     * entries to sort.
     */
    public static void sort(QuickSortObject[] ar, int left, int len) {
        ArrayList<QuickSortArg> stack = new ArrayList<QuickSortArg>();

        if (len <= 1)
            return;

        // The list works as a FIFO queue instead of recursion. The ranges are disjoint, so
        // processing order does not affect the result.
        addSort(stack, left, len);

        while (stack.size() > 0) {
            QuickSortArg qsa = stack.remove(0);
            quickSort(stack, ar, qsa.left, qsa.len);
        }
    }

    /**
     * Reverse sort an array of QuickSortObjects, giving ascending order.
     */
    public static void reverseSort(QuickSortObject[] ar) {
        reverseSort(ar, 0, ar.length);
    }

    /**
     * Reverse sort an array of QuickSortObjects passing the start offset and number
     * of entries to sort.
     * The descending sort is run first and then the sorted range is reversed.
     */
    public static void reverseSort(QuickSortObject[] ar, int left, int len) {
        // Reversing the descending result gives ascending order, and equal keys come out in the
        // opposite order to sort().
        sort(ar, left, len);

        QuickSortObject[] ar1 = new QuickSortObject[len];

        int j = len - 1;

        for (int i = left; i < left + len; i++) {
            ar1[j] = ar[i];
            j--;
        }

        for (int i = 0; i < len; i++)
            ar[left + i] = ar1[i];
    }

    /**
     * A class to pass quick sort arguments around.
     */
    static class QuickSortArg {
        int left, len;

        QuickSortArg(int left, int len) {
            this.left = left;
            this.len = len;
        }
    }
}
