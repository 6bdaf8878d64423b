package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    return activity
}

/** Every text in the Compose semantics tree under [view]. */
fun screenTexts(view: View): List<String> {
    fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(root(view)!!.semanticsOwner.unmergedRootSemanticsNode)
    return texts
}
