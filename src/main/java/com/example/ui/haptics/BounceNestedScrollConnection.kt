package com.example.ui.haptics

import android.view.View
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Gives one BOUNCE when a drag runs past the edge of the scrolled content; the next scroll that the
 * content takes again arms it anew.
 */
class BounceNestedScrollConnection(
    private val engine: HapticEngine,
    private val orientation: Orientation,
    private val view: View
) : NestedScrollConnection {

    private var atEdge = false

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        val taken = if (orientation == Orientation.Vertical) consumed.y else consumed.x
        val left = if (orientation == Orientation.Vertical) available.y else available.x
        if (taken != 0f) atEdge = false
        if (left != 0f && source == NestedScrollSource.UserInput && !atEdge) {
            atEdge = true
            engine.perform(HapticType.BOUNCE, view)
        }
        return Offset.Zero
    }
}
