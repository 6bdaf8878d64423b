/*
 * Sorts episodes by numeric id, lowest first; ids that are not integers count as 0.
 */
package com.example.ui

import com.example.data.Episode

internal class OfflineEpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.id.toIntOrNull() ?: 0, b.id.toIntOrNull() ?: 0)
}
