/*
 * Checks under Robolectric that the slot screen builds three child views in each reel as soon as
 * it is created. It also checks that running the main looper for five seconds of virtual time
 * raises the cash, bet and credits counters. A click on spin must then replace every reel's
 * children, and a second wait must raise all three counters again.
 */
package com.talmevex.talmevex

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LuckySlotsActivityTest {
    @Test
    fun spinFillsEachReelAndRaisesTheCountersWhenTheLastReelStops() {
        val activity = Robolectric.buildActivity(LuckySlotsActivity::class.java).create().get()
        val reels = listOf(R.id.img_roll_0, R.id.img_roll_1, R.id.img_roll_2).map { activity.findViewById<LinearLayout>(it) }
        val counters = { listOf(R.id.tvCash, R.id.tvBet, R.id.tvCredits).map { activity.findViewById<TextView>(it).text.toString() } }
        assertEquals(listOf(3, 3, 3), reels.map { it.childCount })
        assertEquals("100", counters()[0])

        // idleFor moves the paused main looper's clock forward 5 s, so tasks posted with delays
        // inside that span run at once instead of after a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val first = counters().map { it.toInt() }
        assertTrue(first[0] > 100 && first[1] > 10 && first[2] > 2000)

        // Each reel's first child is kept so the test can show that spin builds new children
        // rather than reusing the old ones; assertNotSame compares identity.
        val oldViews = reels.map { it.getChildAt(0) }
        activity.findViewById<View>(R.id.btnSpin).performClick()
        assertEquals(listOf(3, 3, 3), reels.map { it.childCount })
        reels.forEachIndexed { i, reel -> assertNotSame(oldViews[i], reel.getChildAt(0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // zip pairs each counter's new text with its value after the first wait, and every pair
        // must strictly rise.
        assertTrue(counters().zip(first).all { (now, before) -> now.toInt() > before })
    }
}
