package online.telderia.sidekin

import android.view.MotionEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SidekinScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The paused-Choreographer rule is outer so that its lifecycle callback is registered before
     * the compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(PausedChoreographerRule()).around(compose)

    private val viewer get() = compose.activity.stageRenderer().viewer

    /**
     * Requiring a click action keeps a plain text node with the same words from matching.
     */
    private fun button(label: String) = compose.onNode(hasText(label) and hasClickAction())

    private fun tap(label: String) = button(label).performClick()

    private fun assertShown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    private fun clipApplied() = viewer.animator!!.field("appliedIndex")

    @Test
    fun startShowsMistyHerNeedsAndTheCareButtons() {
        assertShown("MISTY", "could use some attention", "drag to spin")
        Need.entries.forEach { compose.onNode(hasText(it.label) and !hasClickAction()).assertExists() }
        assertShown("62", "48", "71", "35")
        listOf("Feed", "Clean", "Play", "Sleep").forEach { button(it).assertExists() }
        compose.onAllNodesWithText("kin failed to load", substring = true).assertCountEquals(0)
    }

    @Test
    fun careButtonsRaiseTheirNeedsSpeakAndLiftTheStatus() {
        compose.mainClock.autoAdvance = false
        tap("Feed")
        compose.mainClock.advanceTimeBy(1000)
        // Feed takes the first need from 62 to 84, still short of the next status.
        assertShown("84", "could use some attention")
        val fedLines = listOf("mmm!", "more please", "tasty", "purrr")
        compose.onNode(fedLines.map(::hasText).reduce { a, b -> a or b }).assertExists()
        // At 2700 ms after the tap the spoken line has gone.
        compose.mainClock.advanceTimeBy(1700)
        fedLines.forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }

        listOf("Clean", "Play", "Sleep").forEach(::tap)
        compose.mainClock.advanceTimeBy(1000)
        // Played's 0.35 + 0.24 shows as 58: the float sum is just under 0.59 and the number truncates.
        assertShown("74", "99", "58", "content")
        // Two more feeds from 84 would pass 100, so the shown value stays capped at 100.
        repeat(2) { tap("Feed") }
        compose.mainClock.advanceTimeBy(1000)
        assertShown("100", "thriving")
    }

    @Test
    fun careActionBouncesTheKinUntil2200msAfterTheLastOne() {
        compose.mainClock.autoAdvance = false
        tap("Play")
        compose.mainClock.advanceTimeBy(100)
        frames(60)
        // Clip 2 is "bounce".
        assertEquals(2, clipApplied())
        compose.mainClock.advanceTimeBy(1500)
        // Sleep comes 1600 ms after Play, so the next check, 1500 ms after Sleep, would be past
        // 2200 ms only if the bounce were timed from Play.
        tap("Sleep")
        compose.mainClock.advanceTimeBy(1500)
        frames(60)
        assertEquals(2, clipApplied())
        compose.mainClock.advanceTimeBy(800)
        frames(60)
        // 2300 ms after Sleep the bounce has ended and the stage is back on clip 0.
        assertEquals(0, clipApplied())
    }

    @Test
    fun stageLoopPlaysClipZeroAsTheClockAdvances() {
        frames(150)
        val seconds = viewer.animator!!.field("appliedSeconds") as Float
        assertEquals(0, clipApplied())
        frames(150)
        assertTrue(viewer.animator!!.field("appliedSeconds") as Float > seconds)
    }

    @Test
    fun dragOnTheStageTurnsTheView() {
        val stage = compose.activity.stageView()
        val at = IntArray(2).also(stage::getLocationInWindow)
        val x = at[0] + stage.width / 2f
        val y = at[1] + stage.height / 2f
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f)) {
            compose.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y, 0))
        }
        // Only the move counts: 40 px at half a degree a pixel gives 20. The up event just records
        // x.
        assertEquals(20f, viewer.field("angle"))
    }

    @Test
    fun destroyingTheActivityStopsTheStageAndReleasesTheModel() {
        // The viewer is captured first, because stageRenderer finds it through the activity's
        // views.
        val viewer = viewer
        val animator = viewer.animator!!
        frames(60)
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val seconds = animator.field("appliedSeconds")
        frames(150)
        // appliedSeconds did not change over 150 ms of frames after destroy, so the frame loop has
        // stopped.
        assertEquals(seconds, animator.field("appliedSeconds"))
        assertNull(viewer.asset)
    }
}
