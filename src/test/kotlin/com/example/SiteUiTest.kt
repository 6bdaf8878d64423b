package com.example

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.example.data.RezkaDatabase
import com.example.data.RezkaService
import com.example.ui.RezkaViewModel
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass

/** A UI test class on the stand-in site: one site for the class; each test starts the app on it ([startOnSite]) and closes it after. */
abstract class SiteUiTest {
    companion object {
        lateinit var site: SiteStub
        @BeforeClass @JvmStatic fun startSite() { site = SiteStub() }
        @AfterClass @JvmStatic fun stopSite() { site.close() }
    }

    lateinit var activity: MainActivity
    lateinit var viewModel: RezkaViewModel
    val view: View get() = activity.window.decorView

    /** Starts the app with its mirror at [mirror]. */
    fun startOnSite(mirror: String = site.baseUrl) {
        activity = startMainActivity()
        viewModel = activity.viewModel
        RezkaService.setMirror(mirror)
    }

    /** The app's database; it outlives each test's app. */
    val db: RezkaDatabase by lazy { RezkaDatabase.open(ApplicationProvider.getApplicationContext()) }

    /** Resets the site and empties the database, then starts the app on the site. */
    fun startClean() {
        site.control("reset")
        Thread { db.clearAllTables() }.apply { start(); join() }
        startOnSite()
    }

    @After
    open fun stop() = closeMainActivity()

    fun <T> waitFor(what: String, value: () -> T, test: (T) -> Boolean): T = waitOnScreen(view, what, value, test = test)
    fun click(text: String) = waitFor(text, { clickText(view, text) }) { it }
}
