package com.example

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun close() = closeMainActivity()

    @Test
    fun startShowsTheFourDestinations() {
        val activity = startMainActivity()
        val texts = screenTexts(activity.window.decorView)
        for (title in listOf("Каталог", "Избранное", "История", "Настройки")) {
            assertTrue("$title in $texts", title in texts)
        }
    }
}

/**
 * Starts MainActivity with frames on the clock: the snowfall overlay animates without end, so
 * frames run only as the clock advances, here a quarter second of them.
 */
fun startMainActivity(): MainActivity {
    restartComposeDispatch()
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    started = controller
    Choreographer.getInstance().postFrameCallback(LayOutEachFrame(controller.get().window.decorView))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    return controller.get()
}

private var started: ActivityController<MainActivity>? = null

/**
 * Lays out the Compose root under [view] at each frame while it is shown, as a device does when it
 * draws: a focus request made a frame after new content is composed finds that content placed.
 */
private class LayOutEachFrame(private val view: View) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (!view.isAttachedToWindow) return
        layOut(view)
        Choreographer.getInstance().postFrameCallback(this)
    }
}

/**
 * Compose's main-thread dispatchers outlive each test. One that had a dispatch queued when the
 * looper was reset between tests waits for it for good, and nothing recomposes: this clears their
 * marks and dispatches again, which runs what they hold.
 */
private fun restartComposeDispatch() {
    for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
        val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}

/**
 * Destroys the activity that [startMainActivity] started, then runs what it left queued: a test
 * that ends with Compose's main dispatch still queued leaves that dispatcher stopped for the tests
 * after it.
 */
fun closeMainActivity() {
    started?.pause()?.stop()?.destroy()
    started = null
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/**
 * The Compose root under [v], laid out: Robolectric draws no frames, and Compose lays out changes
 * when it draws.
 */
fun layOut(view: View): ViewRootForTest = root(view)

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun root(v: View): ViewRootForTest = findRoot(v)!!.also { it.measureAndLayoutForTest() }

private fun findRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
    return null
}

/**
 * Runs [action] (a click unless told) of the first node under [view] whose merged texts or content
 * descriptions hold [text]; false if none.
 */
fun clickText(
    view: View,
    text: String,
    action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick
): Boolean {
    fun find(node: SemanticsNode): SemanticsNode? =
        node.takeIf { n ->
            n.config.getOrNull(action) != null && (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
        } ?: node.children.firstNotNullOfOrNull(::find)
    val node = find(root(view).semanticsOwner.rootSemanticsNode) ?: return false
    node.config[action].action?.invoke()
    return true
}

/**
 * Runs the main looper and lays out [view] until [test] accepts [value], for at most [seconds];
 * then fails with [what], the last value and the texts on screen.
 */
fun <T> waitOnScreen(view: View, what: String, value: () -> T, seconds: Int = 10, test: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        layOut(view)
        val v = value()
        if (test(v)) return v
        if (System.currentTimeMillis() > end) throw AssertionError("$what: $v in ${screenTexts(view)}")
        Thread.sleep(20)
    }
}

/** Whether a selectable node under [view] whose merged texts hold [text] is selected. */
fun isSelected(view: View, text: String): Boolean {
    fun find(node: SemanticsNode): Boolean =
        (node.config.getOrNull(SemanticsProperties.Selected) == true && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }) ||
            node.children.any(::find)
    return find(root(view).semanticsOwner.rootSemanticsNode)
}

/** Scrolls the first lazy list or grid under [view] to item [index]; false while it has no such item. */
fun scrollToIndex(view: View, index: Int): Boolean {
    fun find(node: SemanticsNode): SemanticsNode? =
        node.takeIf { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            ?: node.children.firstNotNullOfOrNull(::find)
    val action = find(root(view).semanticsOwner.unmergedRootSemanticsNode)?.config?.getOrNull(SemanticsActions.ScrollToIndex)?.action
    return try { action?.invoke(index) == true } catch (_: IllegalArgumentException) { false }
}

/** The first text node under [view] that reads [text]: its bounds in the window and its line count; null if none. */
fun textLayout(view: View, text: String): Pair<Rect, Int>? {
    fun find(node: SemanticsNode): SemanticsNode? = node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        ?: node.children.firstNotNullOfOrNull(::find)
    val node = find(root(view).semanticsOwner.unmergedRootSemanticsNode) ?: return null
    val layouts = mutableListOf<TextLayoutResult>()
    node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
    return node.boundsInWindow to (layouts.firstOrNull()?.lineCount ?: 0)
}

/** Every text in the Compose semantics tree under [view]. */
fun screenTexts(view: View): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(root(view).semanticsOwner.unmergedRootSemanticsNode)
    return texts
}

/** The texts and descriptions of the focused node under [view]. */
fun focusedTexts(view: View): List<String> {
    fun find(node: SemanticsNode): SemanticsNode? = node.takeIf { it.config.getOrNull(SemanticsProperties.Focused) == true }
        ?: node.children.firstNotNullOfOrNull(::find)
    val node = find(root(view).semanticsOwner.rootSemanticsNode) ?: return emptyList()
    return node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
}
