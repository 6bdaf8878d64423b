package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens MainActivity under Robolectric, prints the texts on screen and
 * writes target/screenshot.png; [tv] does the same in TV mode (target/screenshot-tv.png). Left out
 * of `mvn test`; run it with -Dtest=StartApp (both) or -Dtest=StartApp#tv.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() = run("SCREEN", "target/screenshot.png", "auto")

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-television")
    fun tv() = run("TV SCREEN", "target/screenshot-tv.png", "on")

    private fun run(label: String, screenshot: String, tvMode: String) {
        val site = SiteStub()
        val sync = SiteStub("stubs/sync/sync.py")
        val updates = SiteStub("stubs/update/update.py")
        // The app's own mirror, account-service, update-server and TV-mode settings, pointed at the stand-ins before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("rezka_settings", 0).edit()
            .putString("mirror", site.baseUrl).putString("sync_server", sync.baseUrl).putString("update_server", updates.baseUrl)
            .putString("tv_mode", tvMode).commit()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        println("$label " + screenTexts(activity.window.decorView))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(screenshot).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT $screenshot")
        site.close()
        sync.close()
        updates.close()
    }
}
