/*
 * Drives the timeline inside inflated player controls backed by an ExoPlayer instance on
 * Robolectric. The thumb must follow playback. Touches must start, move, and then commit or cancel
 * a seek held in SharedSeekingContext. D-pad keys must seek only once Enter has selected the
 * timeline. An ad range must be drawn as a yellow marker.
 */
package com.drabelix.player.controls

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import com.drabelix.player.exoplayer.PlayerExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing onto a Canvas produce real pixels, which the ad marker test
 * reads back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimelineTest {
    private val activity = Robolectric.setupActivity(Activity::class.java).apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
    private val controls = LayoutInflater.from(activity).inflate(R.layout.player24i_controls, null) as PlayerControlsView
    private val timeline = controls.findViewById<Timeline>(R.id.player24i_timeline)!!
    private val player = PlayerExoPlayer(activity)

    @Before
    fun setUp() {
        resetDecoders()
        // Attaching the controls to the activity lets them be laid out, and every position in
        // these tests is a fraction of the timeline's width.
        activity.setContentView(controls)
        controls.player = player
    }

    /**
     * Gives the centre of the thumb as a fraction of the width: a thumb from 90 to 110 px on a 400
     * px timeline gives 100 / 400 = 0.25.
     */
    private val thumbFraction get() = (timeline.thumbLeft + timeline.thumbRight) / 2.0 / timeline.width

    private fun touch(action: Int, fraction: Float) {
        val now = SystemClock.uptimeMillis()
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fraction * timeline.width, 10F, 0))
    }

    private fun key(keyCode: Int) {
        timeline.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        timeline.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun followsPlaybackAndSeeksByDragAndKeys() = runBlocking {
        player.source = sampleSource()
        player.autoPlay = true
        // The timeline redraws on player events, so it shows the time of the last one.
        var timeAtEvent = 0.0
        player.addEventListener("") { timeAtEvent = player.state.currentTime }
        player.initializePlayer()
        player.waitFor { player.state.currentTime >= 1000 }
        assertTrue(timeline.width > 0)
        // The thumb reflects the last event seen, not the live time: an event at 1200 ms of a 4000
        // ms source puts it at 0.3, within 0.01.
        assertEquals(timeAtEvent / player.state.duration, thumbFraction, 0.01)

        touch(MotionEvent.ACTION_DOWN, 0.5F)
        assertTrue(player.state.paused)
        val seeking = controls.get(SharedSeekingContext::class.java)!!
        assertTrue(seeking.seeking)
        // Halfway along the roughly 4000 ms sample is 2000 ms, within 20 ms.
        assertEquals(2000.0, seeking.target, 20.0)
        touch(MotionEvent.ACTION_MOVE, 0.75F)
        assertEquals(3000.0, controls.get(SharedSeekingContext::class.java)!!.target, 20.0)
        touch(MotionEvent.ACTION_UP, 0.75F)
        assertFalse(controls.get(SharedSeekingContext::class.java)!!.seeking)
        assertEquals(3000.0, player.state.currentTime, 20.0)
        assertFalse(player.state.paused)
        // A cancelled drag seeks nowhere and lets playback go on.
        touch(MotionEvent.ACTION_DOWN, 0.25F)
        touch(MotionEvent.ACTION_CANCEL, 0.25F)
        assertFalse(controls.get(SharedSeekingContext::class.java)!!.seeking)
        assertFalse(player.state.paused)
        assertEquals(3000.0, player.state.currentTime, 20.0)

        player.pause()
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(3000.0, player.state.currentTime, 20.0)
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(timeline.isSelected)
        // Once selected, one left press from 3000 ms lands at 0 within 1 ms, so a step is either
        // at least 3000 ms or stops at the start.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0.0, player.state.currentTime, 1.0)
        player.destroy()
    }

    @Test
    fun showsAdMarkersAtTheirFractions() = runBlocking {
        player.source = sampleSource {
            // An advertisement from 2000 to 2400 ms on the roughly 4000 ms sample covers fractions
            // 0.5 to 0.6 of the timeline.
            timeline = listOf(SourceTimelineEvent(SourceTimelineEventType.ADVERTISEMENT, 2000.0, 2400.0, SeekType.CURRENT_TIME))
        }
        player.initializePlayer()
        player.waitFor { player.state.ready }

        val bitmap = Bitmap.createBitmap(timeline.width, timeline.height, Bitmap.Config.ARGB_8888)
        timeline.draw(Canvas(bitmap))
        val y = timeline.height / 2
        // The mid-height row is sampled at 0.55, inside the marker, and at 0.3 and 0.8, outside
        // it, so the yellow must stay within its range.
        assertEquals(Color.YELLOW, bitmap.getPixel((timeline.width * 0.55).toInt(), y))
        assertNotEquals(Color.YELLOW, bitmap.getPixel((timeline.width * 0.3).toInt(), y))
        assertNotEquals(Color.YELLOW, bitmap.getPixel((timeline.width * 0.8).toInt(), y))
        player.destroy()
    }
}
