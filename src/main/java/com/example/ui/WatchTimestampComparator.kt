/*
 * Orders watch history entries by timestamp, smallest value first, and has no tie-breaking of its
 * own.
 */
package com.example.ui

import com.example.data.WatchHistoryEntity

internal class WatchTimestampComparator : Comparator<WatchHistoryEntity> {
    override fun compare(a: WatchHistoryEntity, b: WatchHistoryEntity): Int = compareValues(a.timestamp, b.timestamp)
}
