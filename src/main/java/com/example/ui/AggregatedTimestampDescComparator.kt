/*
 * Orders aggregated history items newest first: the swapped arguments make larger main entry
 * timestamps sort earlier.
 */
package com.example.ui

import com.example.data.AggregatedHistoryItem

private class AggregatedTimestampDescComparator : Comparator<AggregatedHistoryItem> {
    override fun compare(a: AggregatedHistoryItem, b: AggregatedHistoryItem): Int = compareValues(b.mainEntryTimestamp, a.mainEntryTimestamp)
}
