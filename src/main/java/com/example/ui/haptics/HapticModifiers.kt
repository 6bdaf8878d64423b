package com.example.ui.haptics

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role

/**
 * CompositionLocal, через который любой композив может получить [HapticEngine].
 */
val LocalHapticEngine: ProvidableCompositionLocal<HapticEngine> =
    staticCompositionLocalOf<HapticEngine> { HapticEngine.get() }

/**
 * Bounce-overscroll эффект: при достижении края прокручиваемого контента
 * компонент даёт короткий тактильный «отлетающий» отклик.
 *
 * Используйте на любом списке/гриде/скроллящемся блоке:
 * ```
 * LazyColumn(Modifier.bounceOverscroll()) { ... }
 * ```
 */
@Composable
fun Modifier.bounceOverscroll(
    orientation: Orientation = Orientation.Vertical
): Modifier {
    val engine = LocalHapticEngine.current
    val view = LocalView.current
    // Rebuilt only when engine, orientation or view change, so recomposition reuses one connection
    // instead of reattaching nestedScroll.
    val connection = remember(engine, orientation, view) {
        BounceNestedScrollConnection(engine, orientation, view)
    }
    return this.nestedScroll(connection)
}

/**
 * Расширение Modifier.hapticClickable — clickable с тактильным откликом.
 * Использует LocalHapticEngine под капотом, чтобы не нужно было пробрасывать
 * engine руками.
 */
fun Modifier.hapticClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    hapticType: HapticType = HapticType.GENTLE_TICK,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit
): Modifier = composed {
    // composed gives this non-composable function access to CompositionLocals and remember.
    val engine = LocalHapticEngine.current
    val view = LocalView.current
    // A caller-provided source wins; otherwise one is remembered so press state survives
    // recomposition.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val indication: Indication = ripple()

    // The haptic fires before onClick, so feedback is given even if the handler throws or
    // navigates away.
    this.clickable(
        interactionSource = source,
        indication = indication,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = {
            engine.perform(hapticType, view = view)
            onClick()
        }
    )
}

/**
 * Оборачивает обработчик так, чтобы перед его вызовом срабатывал тактильный отклик.
 * Удобно для быстрого использования:
 * ```
 * IconButton(onClick = toggleX.withHaptic(HapticType.TOGGLE)) { ... }
 * ```
 */
fun (() -> Unit).withHaptic(type: HapticType = HapticType.GENTLE_TICK): () -> Unit {
    val self = this
    return {
        // Outside composition, so the engine comes from HapticEngine.get() rather than
        // LocalHapticEngine, and no view is passed.
        HapticEngine.get().perform(type)
        self()
    }
}
