/*
 * Compose modifiers and a composable for D-pad-driven TV screens. tvPulsingFocusBorder draws a
 * pulsing outline over focused content, plus an outward glow while a selection fade runs.
 * tvFocusableItem combines focus tracking, scaling, scrolling into view, click and Center/Enter
 * handling, and starts that fade through triggerSelectionAnimation. The three dpadScrollable
 * overloads turn Up/Down key-downs into fixed animated scroll steps. TvRemoteInputField switches
 * between a focusable preview and a BasicTextField, handing focus and the soft keyboard between
 * them through a LaunchedEffect keyed on its edit flag.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.example.ui.tv

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaMuted
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Whether the TV focus cursor may be drawn; defaults to true.
 */
val LocalTvShowCursor = staticCompositionLocalOf { true }

/**
 * Receives the window bounds of a focusable item when it is clicked; defaults to a no-op.
 */
val LocalCardClickBoundsTracker = staticCompositionLocalOf<((Rect) -> Unit)> { {} }

/**
 * TV focus border with a pulsing alpha, drawn over the content.
 */
@Composable
fun Modifier.tvPulsingFocusBorder(
    isFocused: Boolean,
    focusedBorderColor: Color = CinemaPrimary,
    shape: Shape = RoundedCornerShape(12.dp),
    focusedBorderWidth: Dp = 2.dp,
    inset: Dp = 0.dp,
    /** Selection burst progress (1 down to 0); drives the outer glow and a thicker stroke. */
    focusProgress: Float = 0f,
    /** When true, the cursor is not rendered regardless of focus state. */
    hideCursor: Boolean = false,
): Modifier {
    // Draw only when not hidden, when focused or still fading out, and when the TV cursor is enabled.
    val showCursor = !hideCursor && (isFocused || focusProgress > 0f) && LocalTvShowCursor.current
    // When nothing is to be drawn, the modifier comes back unchanged, so no pulse transition runs
    // and no draw step is added.
    if (!showCursor) return this

    // Alpha pulse animation for focused border
    val infiniteTransition = rememberInfiniteTransition(label = "tv_cursor_pulse")
    // The alpha swings between 0.65 and 1.0 over 650 ms each way and then reverses, so one full
    // pulse takes 1300 ms.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursor_pulse_alpha"
    )

    // The content is drawn first, so the glow and border paint on top of it.
    return this.drawWithContent {
        drawContent()

        val focusedBorderWidthPx = focusedBorderWidth.toPx()
        // A stroke is centred on its path, so the path moves in by half the stroke width. For
        // example, a 2.dp stroke at density 2 is 4 px wide, so with zero inset the path sits 2 px
        // in and the whole stroke stays inside the element.
        val insetPx = inset.toPx() + (focusedBorderWidthPx / 2)
        
        // Both sizes are clamped at zero so very small elements never give a negative size; the
        // border step checks them before drawing.
        val availableWidth = maxOf(size.width - (insetPx * 2), 0f)
        val availableHeight = maxOf(size.height - (insetPx * 2), 0f)

        // Draw a soft glow around the focus border while the selection burst fades
        if (focusProgress > 0.01f) {
            // Glow alpha follows the fade progress. At 1 it is 0.85, at 0.5 it is 0.425, and below
            // 0.01 the glow is skipped.
            val glowAlpha = (focusProgress * 0.85f).coerceIn(0f, 1f)
            val glowWidth = focusedBorderWidthPx * 1.5f
            // The spread grows as the progress falls: 0 at progress 1, 3.5dp at 0.5, approaching
            // 7dp near 0. The glow therefore widens outward while it fades.
            val glowSpread = 7.dp.toPx() * (1f - focusProgress)
            // Subtracting the spread moves the glow path outside the border path. glowInset can go
            // negative, which places the glow beyond the element's own bounds.
            val glowInset = insetPx - glowSpread
            val paintGlow = focusedBorderColor.copy(alpha = glowAlpha)
            // The glow size is the element size minus twice glowInset, so it grows by twice the
            // spread.
            val paintGlowSize = Size(
                maxOf(size.width - (glowInset * 2), 0f),
                maxOf(size.height - (glowInset * 2), 0f)
            )
            
            if (paintGlowSize.width > 0f && paintGlowSize.height > 0f) {
                if (shape is RoundedCornerShape) {
                    // Only the topStart corner is read and used for all four corners. Adding the
                    // spread keeps the glow's curve concentric with the border.
                    val radius = (shape.topStart.toPx(size, this) + glowSpread).coerceAtLeast(0f)
                    drawRoundRect(
                        color = paintGlow,
                        topLeft = Offset(glowInset, glowInset),
                        size = paintGlowSize,
                        cornerRadius = CornerRadius(radius, radius),
                        style = Stroke(glowWidth)
                    )
                } else if (shape == CircleShape) {
                    // The circle radius comes from the smaller dimension around the centre. No
                    // glow is drawn for shapes other than RoundedCornerShape and CircleShape.
                    val radius = ((size.minDimension - (glowInset * 2)) / 2f).coerceAtLeast(0f)
                    drawCircle(
                        color = paintGlow,
                        radius = radius,
                        center = center,
                        style = Stroke(glowWidth)
                    )
                }
            }
        }

        // The glow may still be drawn after focus leaves, while focusProgress is above zero, but
        // the border itself needs focus and a positive inner size.
        if (!isFocused || availableWidth <= 0f || availableHeight <= 0f) {
            return@drawWithContent
        }

        // While the selection burst is fading, hold full alpha and a thicker stroke instead of pulsing.
        val isReleasing = focusProgress > 0.05f
        val alphaVal = if (isReleasing) 1f else pulseAlpha
        val activeColor = focusedBorderColor.copy(alpha = alphaVal)
        val strokeInflation = if (isReleasing) 1.4f else 1f
        // While the fade is above 0.05 the stroke is 1.4 times wider; for example, 2dp becomes
        // 2.8dp.
        val activeStrokeWidth = focusedBorderWidthPx * strokeInflation

        if (shape is RoundedCornerShape) {
            // The corner radius shrinks by the inset so the inner path follows the shape's curve.
            // For example, a 24 px corner with a 2 px inset gives 22 px, floored at 0.
            val radius = (shape.topStart.toPx(size, this) - insetPx).coerceAtLeast(0f)
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(insetPx, insetPx),
                size = Size(availableWidth, availableHeight),
                cornerRadius = CornerRadius(radius, radius),
                style = Stroke(activeStrokeWidth)
            )
        } else if (shape == CircleShape) {
            // The circle border uses the smaller dimension minus the inset on both sides, so the
            // circle stays inside non-square elements.
            val radius = ((size.minDimension - (insetPx * 2)) / 2f).coerceAtLeast(0f)
            drawCircle(
                color = activeColor,
                radius = radius,
                center = center,
                style = Stroke(activeStrokeWidth)
            )
        } else {
            // Custom shape outline drawing fallback
            translate(left = insetPx, top = insetPx) {
                // The outline is built for the reduced size and then translated by the inset, so
                // it sits insetPx inside on every side.
                val outlineShape = shape.createOutline(
                    size = Size(availableWidth, availableHeight),
                    layoutDirection = layoutDirection,
                    density = this@drawWithContent
                )
                // Custom shapes use the base stroke width, so they do not thicken during the
                // selection fade.
                drawOutline(
                    outline = outlineShape,
                    color = activeColor,
                    style = Stroke(focusedBorderWidthPx)
                )
            }
        }
    }
}

/**
 * Draws the TV focus cursor around the element while [isFocused] is true.
 */
fun Modifier.tvFocusCursor(
    isFocused: Boolean,
    focusedBorderColor: Color = CinemaPrimary,
    shape: Shape = RoundedCornerShape(12.dp),
    focusedBorderWidth: Dp = 2.dp,
    inset: Dp = 0.dp
): Modifier = composed {
    // Neither focusProgress nor hideCursor is passed, so this form never shows the glow. It still
    // obeys LocalTvShowCursor, and composed provides the composable context that the pulse
    // transition needs.
    this.tvPulsingFocusBorder(
        isFocused = isFocused,
        focusedBorderColor = focusedBorderColor,
        shape = shape,
        focusedBorderWidth = focusedBorderWidth,
        inset = inset
    )
}

/**
 * Makes an element focusable and clickable for D-pad navigation: scales it on focus and press,
 * draws the focus cursor and reports its bounds when clicked.
 */
fun Modifier.tvFocusableItem(
    onClick: () -> Unit,
    onFocused: (() -> Unit)? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    scaleFactor: Float = 1.0f,
    focusedBorderColor: Color = CinemaPrimary,
    focusedBorderWidth: Dp = 2.dp,
    shape: Shape = RoundedCornerShape(12.dp),
    focusRequester: FocusRequester? = null,
    lazyListState: LazyListState? = null,
    targetViewportY: Float = 220f,
    inset: Dp = 0.dp,
    hideBorder: Boolean = false,
): Modifier = composed {
    // isFocusedState drives the scale target, the z-index and the border.
    var isFocusedState by remember { mutableStateOf(false) }
    var isPressed by remember { mutableStateOf(false) }
    // Rests at 0, is snapped to 1 on each selection and animates back to 0. It feeds the border's
    // focusProgress.
    val selectionFadeProgress = remember { Animatable(0f) }
    val cs = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Latest layout coordinates of the item, used to report its click bounds
    val itemCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Keeps the last scroll job so each new focus cancels a scroll that is still running.
    val scrollJob = remember { mutableStateOf<Job?>(null) }

    // Press and focus scale, applied through a graphics layer
    val pressScale = scaleFactor * 0.93f
    // When pressed, the target is scaleFactor × 0.93, floored at 0.92. For example, 1.0 gives 0.93
    // and 1.02 gives 0.9486, while any scaleFactor below about 0.989 gives 0.92. Because the
    // spring's damping ratio is 0.5, each change overshoots a little before settling.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) {
            pressScale.coerceAtLeast(0.92f)
        } else if (isFocusedState) {
            scaleFactor
        } else {
            1.0f
        },
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 500f),
        label = "tv_focus_scale"
    )

    // The engine is fetched once and kept across recompositions of this item.
    val hapticEngine = remember { HapticEngine.get() }

    // Click-bounds tracker; a no-op unless one is provided
    val triggerBoundsTracker = LocalCardClickBoundsTracker.current

    // Reports the window bounds only when coordinates exist and are attached. runCatching swallows
    // any failure, and the trailing Unit gives the lambda the type () -> Unit.
    val reportCardBounds = {
        runCatching {
            val coords = itemCoordinates.value
            if (coords != null && coords.isAttached) {
                val bounds = coords.boundsInWindow()
                triggerBoundsTracker(bounds)
            }
        }
        Unit
    }

    // The border modifier comes last in the chain, inside the graphics layer, so it scales
    // together with the item.
    this
        // Elevate the focused item above its siblings so its scaled-up bounds are not covered.
        .zIndex(if (isFocusedState) 5f else 1f)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .onGloballyPositioned {
            // Stored on every layout pass, so both the scroll and the click reporting read the
            // latest position.
            itemCoordinates.value = it
        }
        .bringIntoViewRequester(bringIntoViewRequester)
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { focusState ->
            val focused = focusState.isFocused || focusState.hasFocus
            isFocusedState = focused
            onFocusChanged?.invoke(focused)
            // Only gaining focus triggers the haptic, the onFocused callback and scrolling; losing
            // focus just updates the state and calls onFocusChanged.
            if (focused) {
                hapticEngine.perform(HapticType.SELECTION)
                onFocused?.invoke()
                scrollJob.value?.cancel()
                scrollJob.value = cs.launch {
                    val coords = itemCoordinates.value
                    // The scroll distance is the item's window top minus targetViewportY. A top at
                    // 700 px with the default 220 scrolls 480 px forward, and a top at 100 scrolls
                    // 120 px back. Without a list state or attached coordinates, the item asks its
                    // parents to bring it into view.
                    if (lazyListState != null && coords != null && coords.isAttached) {
                        // Settle the item's top edge at targetViewportY
                        lazyListState.animateScrollBy(coords.boundsInWindow().top - targetViewportY)
                    } else {
                        bringIntoViewRequester.bringIntoView()
                    }
                }
            }
        }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = {
                reportCardBounds()
                triggerSelectionAnimation(cs, selectionFadeProgress)
                hapticEngine.perform(HapticType.SOFT_CLICK)
                onClick()
            }
        )
        .onKeyEvent { e ->
            reportCardBounds()
            // Bounds are reported for every key event that reaches this item, before the key is
            // even checked.
            when (e.key) {
                Key.DirectionCenter, Key.Enter -> {
                    when (e.type) {
                        KeyEventType.KeyDown -> {
                            // The key-down only marks the item as pressed, for the smaller scale,
                            // and is not consumed.
                            isPressed = true
                            false
                        }
                        KeyEventType.KeyUp -> {
                            // The key-up clears the press, plays the selection fade, calls onClick
                            // and consumes the event. This path uses the SELECTION haptic, whereas
                            // the clickable path uses SOFT_CLICK.
                            isPressed = false
                            triggerSelectionAnimation(cs, selectionFadeProgress)
                            hapticEngine.perform(HapticType.SELECTION)
                            onClick()
                            true
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }
        .tvPulsingFocusBorder(
            isFocused = isFocusedState,
            focusedBorderColor = focusedBorderColor,
            shape = shape,
            focusedBorderWidth = focusedBorderWidth,
            inset = inset,
            focusProgress = selectionFadeProgress.value,
            hideCursor = hideBorder,
        )
}

/**
 * Snaps the progress to 1, then animates it to 0 over 280 ms. Calling it again while a fade is
 * running restarts from 1; runCatching absorbs the cancellation of the earlier animation.
 */
internal fun triggerSelectionAnimation(
    cs: CoroutineScope,
    fadeProgress: Animatable<Float, AnimationVector1D>
) {
    cs.launch {
        runCatching {
            fadeProgress.snapTo(1f)
            fadeProgress.animateTo(
                targetValue = 0f,
                animationSpec = tween(280, easing = FastOutSlowInEasing)
            )
        }
    }
}

/**
 * Scrolls a LazyRow/LazyColumn imperatively on D-pad up/down key presses.
 */
fun Modifier.dpadScrollable(
    lazyListState: LazyListState,
    scrollStepPx: Float = 320f
): Modifier = composed {
    // Each Down or Up key-down launches one animated scroll of scrollStepPx (320 px by default) on
    // this list state.
    val cs = rememberCoroutineScope()
    // Up and Down key-downs are consumed, so they are not passed on. Key-ups and all other keys
    // return false.
    this.onKeyEvent { e ->
        when (e.key) {
            Key.DirectionDown -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        lazyListState.animateScrollBy(scrollStepPx)
                    }
                    true
                } else false
            }
            Key.DirectionUp -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        lazyListState.animateScrollBy(-scrollStepPx)
                    }
                    true
                } else false
            }
            else -> false
        }
    }
}

/**
 * Dpad scrollable helper extension for Column containers with vertical scrolling states.
 */
fun Modifier.dpadScrollable(
    scrollState: ScrollState,
    scrollStepPx: Int = 300
): Modifier = composed {
    // Same mapping as the list overload, for a ScrollState; the Int step is converted to Float
    // with a default of 300 px.
    val cs = rememberCoroutineScope()
    this.onKeyEvent { e ->
        when (e.key) {
            Key.DirectionDown -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        scrollState.animateScrollBy(scrollStepPx.toFloat())
                    }
                    true
                } else false
            }
            Key.DirectionUp -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        scrollState.animateScrollBy(-scrollStepPx.toFloat())
                    }
                    true
                } else false
            }
            else -> false
        }
    }
}

/**
 * Dpad scrollable helper extension for LazyVerticalGrid items.
 * Connects the D-pad up/down arrows to manual grid viewport scrolling.
 */
fun Modifier.dpadScrollable(
    lazyGridState: LazyGridState,
    scrollStepPx: Float = 350f
): Modifier = composed {
    // Same mapping for a lazy grid, with a default step of 350 px.
    val cs = rememberCoroutineScope()
    this.onKeyEvent { e ->
        when (e.key) {
            Key.DirectionDown -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        lazyGridState.animateScrollBy(scrollStepPx)
                    }
                    true
                } else false
            }
            Key.DirectionUp -> {
                if (e.type == KeyEventType.KeyDown) {
                    cs.launch {
                        lazyGridState.animateScrollBy(-scrollStepPx)
                    }
                    true
                } else false
            }
            else -> false
        }
    }
}

/**
 * Helper to request focus safely, ignoring any exception when the focusRequester is not assigned or initialized.
 */
fun FocusRequester.requestFocusSafe() {
    // Nothing is returned, so a caller cannot tell whether focus actually moved.
    runCatching { requestFocus() }
}

/**
 * Text input for TVs: shows a focusable preview and switches to an editable field
 * with the soft keyboard when activated.
 */
@Composable
fun TvRemoteInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    onDoneAction: (() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    inputShape: Shape = RoundedCornerShape(10.dp),
    inputBackgroundColor: Color = CinemaCard,
    focusRequester: FocusRequester? = null,
    inputTestTag: String = "",
    enabled: Boolean = true
) {
    // Chooses between the read-only preview and the text field, and keys the LaunchedEffect below.
    var isEditing by remember { mutableStateOf(false) }
    // Set only once the text field has really gained focus and reset on each activation. The
    // field's focus handler ends editing on blur only after that, not on the unfocused state
    // before its first focus.
    var isFocusedState by remember { mutableStateOf(false) }
    var lastActivatedAt by remember { mutableLongStateOf(0L) }
    // Set when editing ends; the preview takes focus once it is composed again.
    var refocusPreview by remember { mutableStateOf(false) }
    // The preview uses the caller's requester when one is given, otherwise a remembered one. This
    // requester is what gets refocused after editing ends.
    val activeFocusRequester = focusRequester ?: remember { FocusRequester() }
    val textFieldFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val view = LocalView.current

    // Leaves edit mode without calling onDoneAction, and asks for focus to return to the preview.
    fun dismissEditing() {
        isEditing = false
        keyboardController?.hide()
        refocusPreview = true
    }

    // Calls onDoneAction first, then clears focus, yet still flags the preview to take focus once
    // it is composed again.
    fun finishEditing() {
        onDoneAction?.invoke()
        isEditing = false
        keyboardController?.hide()
        focusManager.clearFocus()
        refocusPreview = true
    }

    // Does nothing when disabled. It resets the field-focus flag before starting a new edit
    // session.
    fun activateEditing() {
        if (!enabled) return
        isFocusedState = false
        lastActivatedAt = System.currentTimeMillis()
        isEditing = true
    }

    // Once editing starts, retry a few times until the field takes focus and the keyboard shows.
    LaunchedEffect(isEditing) {
        // Runs after the preview is back in the composition, so its requester is attached.
        if (!isEditing) {
            // Only an edit session ended by dismissEditing or finishEditing sets the flag, so the
            // first composition does nothing. A blur-driven exit from the field's focus handler
            // also leaves focus where it went.
            if (refocusPreview) activeFocusRequester.requestFocusSafe()
            refocusPreview = false
            return@LaunchedEffect
        }
        // Up to five attempts, the first after 30 ms and each later one after 50 ms, for at most
        // 230 ms. An attempt succeeds when nothing throws; requestFocus throws until the field's
        // requester is attached, so the loop waits for the field to be composed.
        for (attempt in 0 until 5) {
            delay(if (attempt == 0) 30L else 50L)
            val shown = runCatching {
                textFieldFocusRequester.requestFocus()
                keyboardController?.show()
                // Besides the Compose keyboard controller, the platform InputMethodManager is
                // asked directly to show input for the host view.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }.isSuccess
            if (shown) return@LaunchedEffect
        }
    }

    // Active only while editing, so a short Back press leaves edit mode instead of going back.
    BackHandler(enabled = isEditing) {
        dismissEditing()
    }

    // The box is clipped and filled before the focus modifiers are added, and padding comes last,
    // so the border is drawn around the whole box.
    Box(
        modifier = modifier
            .clip(inputShape)
            .background(inputBackgroundColor)
            .then(
                if (inputTestTag.isNotEmpty()) Modifier.testTag(inputTestTag)
                else Modifier
            )
            .then(
                if (!isEditing) {
                    // The preview is focusable and scales to 1.02, and a click starts editing.
                    // While editing, this modifier is removed, so focus has to move to the text
                    // field.
                    Modifier.tvFocusableItem(
                        onClick = { activateEditing() },
                        scaleFactor = 1.02f,
                        shape = inputShape,
                        focusRequester = activeFocusRequester,
                    )
                } else {
                    // While editing, the border is always drawn as focused, whatever the actual
                    // focus state.
                    Modifier.tvPulsingFocusBorder(
                        isFocused = true,
                        focusedBorderColor = CinemaPrimary,
                        shape = inputShape,
                        focusedBorderWidth = 2.dp,
                    )
                }
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(modifier = Modifier.width(10.dp))
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.CenterStart
            ) {
                if (!isEditing) {
                    // With any visual transformation set, a non-empty value is shown as one bullet
                    // per character; for example, "abc" gives three bullets. An empty value shows
                    // the placeholder in the muted colour.
                    Text(
                        text = if (value.isNotEmpty() && visualTransformation != VisualTransformation.None) {
                            "\u2022".repeat(value.length)
                        } else if (value.isNotEmpty()) {
                            value
                        } else {
                            placeholder
                        },
                        color = if (value.isNotEmpty()) CinemaTextWhite else CinemaMuted,
                        fontSize = 14.sp,
                        fontWeight = if (value.isNotEmpty()) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // Done, Go and Search actions from the soft keyboard all submit and leave edit
                    // mode.
                    val keyboardActions = KeyboardActions(
                        onDone = { finishEditing() },
                        onGo = { finishEditing() },
                        onSearch = { finishEditing() }
                    )

                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(textFieldFocusRequester)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    // Records that the field has gained focus, which allows a
                                    // later blur to end editing.
                                    isFocusedState = true
                                } else if (isFocusedState && isEditing) {
                                    // Losing focus after having had it leaves edit mode and hides
                                    // the keyboard. onDoneAction is not called and the preview is
                                    // not refocused.
                                    isEditing = false
                                    keyboardController?.hide()
                                }
                            }
                            .onKeyEvent { e ->
                                if (e.type != KeyEventType.KeyDown) false else when (e.key) {
                                    Key.Back, Key.Escape -> {
                                        // Only a held Back/Escape leaves edit mode here; a short press
                                        // is left to the back handler.
                                        if (e.nativeKeyEvent.eventTime - e.nativeKeyEvent.downTime >= 450L) {
                                            dismissEditing()
                                            true
                                        } else {
                                            false
                                        }
                                    }
                                    // A hardware Enter key-down is consumed here and submits,
                                    // whatever singleLine is set to.
                                    Key.Enter -> {
                                        // Submit the current value and leave edit mode.
                                        finishEditing()
                                        true
                                    }
                                    else -> false
                                }
                            },
                        textStyle = TextStyle(
                            color = CinemaTextWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                        singleLine = singleLine,
                        visualTransformation = visualTransformation,
                        cursorBrush = SolidColor(CinemaPrimary),
                    )
                }
            }

            // A trailing icon, when given, replaces the built-in clear button.
            if (trailingIcon != null) {
                Spacer(modifier = Modifier.width(8.dp))
                trailingIcon()
            } else if (value.isNotEmpty()) {
                Spacer(modifier = Modifier.width(8.dp))
                // Shown only when there is no trailing icon and the value is not empty; it passes
                // an empty string to onValueChange.
                IconButton(
                    onClick = { onValueChange("") },
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "Limpiar",
                        tint = CinemaMuted,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
