/*
 * Supplies the long key QuickSort compares; sort() places larger values first.
 */
package com.melviza.common;

public interface QuickSortObject {
    public long getValueForSorting();
}
