/*
 * Passes msg to onResult if it is set, and does nothing when it is null.
 */
package com.example.ui

suspend fun simulatePreviousEpisodeNotify(
    onResult: ((String) -> Unit)?,
    msg: String
) {
    onResult?.invoke(msg)
}
