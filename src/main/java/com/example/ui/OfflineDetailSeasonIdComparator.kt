/*
 * Sorts seasons by id in ascending order, using the id's natural ordering.
 */
package com.example.ui

import com.example.data.Season

internal class OfflineDetailSeasonIdComparator : Comparator<Season> {
    override fun compare(a: Season, b: Season): Int = compareValues(a.id, b.id)
}
