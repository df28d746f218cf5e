/*
 * Drives the start screen against LaunchServer, a loopback HTTP server whose /start replies with
 * LaunchServer.url, or with an empty body when that is null. Each start builds the activity
 * through setup and then polls until the fetched answer appears as a loaded URL, a hidden web view
 * or a "TAG" log entry. The tests cover storing the first answer in shared preferences, empty and
 * unreachable answers, the slots button, links loading in place, back handling and recreation.
 */
package com.talmevex.talmevex

import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.LaunchServer

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    private val first = "https://game.example/first"
    /**
     * This URL is never served; it is only used for link loading and for history entries.
     */
    private val link = "https://game.example/link"

    @Before
    fun startServer() {
        LaunchServer.url = first
        LaunchServer.start()
    }

    @After
    fun stopServer() = LaunchServer.stop()

    /**
     * The fetch completes off the main thread, so setup alone can return before its answer reaches
     * the screen.
     */
    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().also { awaitAnswer(it) }

    private fun webView(controller: ActivityController<StartActivity>) =
        controller.get().findViewById<WebView>(R.id.webView)

    // Runs the main looper until the fetch's answer is shown, hidden or logged, or 5 s pass.
    private fun awaitAnswer(controller: ActivityController<StartActivity>) {
        val web = webView(controller)
        val end = System.currentTimeMillis() + 5000
        do {
            // The real sleep gives the server and the fetch time to run, since idle only runs
            // tasks already queued on the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (shadowOf(web).lastLoadedUrl == null && web.visibility == View.VISIBLE &&
            ShadowLog.getLogsForTag("TAG").isEmpty() && System.currentTimeMillis() < end)
    }

    @Test
    fun firstAnswerIsShownAndRememberedThenLaterStartsLoadTheRememberedUrl() {
        val controller = start()
        val launcher = controller.get().packageManager.getLaunchIntentForPackage(controller.get().packageName)
        assertEquals(StartActivity::class.java.name, launcher?.component?.className)
        assertEquals(View.VISIBLE, webView(controller).visibility)
        assertEquals(first, shadowOf(webView(controller)).lastLoadedUrl)
        // Mode 0 is MODE_PRIVATE.
        val prefs = controller.get().getSharedPreferences("luckySpinAppPrefs", 0)
        assertEquals(first, prefs.getString("urlPrefsKey", null))

        // The server now answers differently, so a second start that loads the old URL shows it
        // read the stored value.
        LaunchServer.url = "https://game.example/other"
        val later = start()
        assertEquals(first, shadowOf(webView(later)).lastLoadedUrl)
    }

    @Test
    fun emptyAnswerHidesWebViewAndUnreachableServerIsLogged() {
        LaunchServer.url = null
        val empty = start()
        assertEquals(View.GONE, webView(empty).visibility)

        // With the server stopped the request fails; single() also requires that the empty-answer
        // start logged nothing under "TAG".
        LaunchServer.stop()
        val down = start()
        assertTrue(ShadowLog.getLogsForTag("TAG").single().msg.startsWith("getHtmlFromWeb: "))
        assertNull(shadowOf(webView(down)).lastLoadedUrl)
    }

    @Test
    fun buttonOpensSlotsAndLinksLoadInTheSameWebView() {
        val controller = start()
        controller.get().findViewById<View>(R.id.enterGameBnt).performClick()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(LuckySlotsActivity::class.java.name, started.component?.className)

        val web = webView(controller)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals(link, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenHidesThenFinishes() {
        val controller = start()
        val web = webView(controller)
        // After both pushes, link is the current entry and first is one step back.
        listOf(first, link).forEach { shadowOf(web).pushEntryToHistory(it) }

        controller.get().onBackPressed()
        assertEquals(first, web.copyBackForwardList().currentItem?.url)
        assertEquals(View.VISIBLE, web.visibility)
        // With no history left, back hides the web view instead of finishing.
        controller.get().onBackPressed()
        assertEquals(View.GONE, web.visibility)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun recreateRestoresTheShownPageWithoutFetchingAgain() {
        val controller = start()
        shadowOf(webView(controller)).pushEntryToHistory(first)
        // A fresh fetch would now hide the view, so a visible restored page after recreate shows
        // no fetch took place.
        LaunchServer.url = null

        controller.recreate()
        awaitAnswer(controller)
        assertEquals(View.VISIBLE, webView(controller).visibility)
        assertEquals(first, webView(controller).copyBackForwardList().currentItem?.url)
    }
}
