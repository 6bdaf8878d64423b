/*
 * Compares watch history entries with the given primary comparator first, and breaks only its ties
 * by ascending progressMs.
 */
package com.example.ui

import com.example.data.WatchHistoryEntity

internal class ThenByProgressComparator(private val primary: Comparator<WatchHistoryEntity>) : Comparator<WatchHistoryEntity> {
    override fun compare(a: WatchHistoryEntity, b: WatchHistoryEntity): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        return compareValues(a.progressMs, b.progressMs)
    }
}
