/*
 * Passes merged search queries to FirebaseSyncManager's callback, and does nothing when no
 * callback is set.
 */
package com.example.data

fun notifySearchHistorySynced(mergedQueries: List<String>) {
    FirebaseSyncManager.onSearchHistorySynced?.invoke(mergedQueries)
}
