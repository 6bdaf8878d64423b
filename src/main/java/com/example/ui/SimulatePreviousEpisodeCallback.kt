/*
 * Passes msg to onResult if it is set, and returns null when it is not.
 */
package com.example.ui

suspend fun simulatePreviousEpisodeCallback(
    onResult: ((String) -> Unit)?,
    msg: String
): Unit? {
    return onResult?.invoke(msg)
}
