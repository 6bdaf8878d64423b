package com.example.ui.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CommentItem
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite

/** A comment of the TV title page: who and when, then what, set in by its reply depth. */
@Composable
internal fun CommentCardContent(comment: CommentItem) {
    Column(Modifier.padding(start = (12 + 16 * comment.indent).dp, top = 10.dp, end = 12.dp, bottom = 10.dp)) {
        Text("${comment.author} · ${comment.date}", color = CinemaTextGray, fontSize = 12.sp)
        Text(comment.text, color = CinemaTextWhite, fontSize = 14.sp)
    }
}

/** A comment page's chip. */
@Composable
internal fun CommentPageContent(page: Int, isSelected: Boolean) {
    Text("$page", color = CinemaTextWhite, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
}

/** LEFT from a comment goes to the trailer button; the last comment keeps DOWN. */
@OptIn(ExperimentalComposeUiApi::class)
internal class CommentCardFocusProperties(private val trailerButtonFocusRequester: FocusRequester, private val isLast: Boolean) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.left = trailerButtonFocusRequester
        if (isLast) properties.down = FocusRequester.Cancel
    }
}

/** The same two rules for the key events that reach the comment first. */
internal class CommentCardKeyHandler(private val trailerButtonFocusRequester: FocusRequester, private val isLast: Boolean) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { requestFocusSafe(trailerButtonFocusRequester); true }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> isLast
            else -> false
        }
    }
}

/** A comment is read, not opened: focusing it is all it does. */
internal val CommentCardNoopClick: () -> Unit = {}
