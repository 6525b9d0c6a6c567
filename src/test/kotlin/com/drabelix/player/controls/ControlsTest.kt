/*
 * Exercises the inflated player controls against real and fake players. The play/pause, seek and
 * text views follow the player's state and events, and actions are enabled according to live and
 * seekable state. The controls hide after an idle delay unless held or woken by a key. JUnit
 * builds a new instance for each test, so each test gets a fresh activity and controls, and setUp
 * attaches the controls before any player is set.
 */
package com.drabelix.player.controls

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.drabelix.player.base.FakePlayer
import com.drabelix.player.base.TimeUpdateEvent
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import com.drabelix.player.exoplayer.PlayerExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val activity = Robolectric.setupActivity(Activity::class.java).apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
    private val controls = LayoutInflater.from(activity).inflate(R.layout.player24i_controls, null) as PlayerControlsView
    private val playPause = controls.findViewById<PlayerActionButton>(R.id.player24i_play_pause)!!
    private val remainingTime = controls.findViewById<PlayerText>(R.id.player24i_remaining_time)!!

    @Before
    fun setUp() {
        resetDecoders()
        activity.setContentView(controls)
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun actionButtonsPlayPauseAndSeek() = runBlocking {
        val player = PlayerExoPlayer(activity)
        player.source = sampleSource()
        player.autoPlay = true
        controls.player = player
        player.initializePlayer()
        // Waiting past 1 s of playback gives the backward seek ground to cover and makes
        // play/pause show Pause.
        player.waitFor { player.state.playing && player.state.currentTime >= 1000 }

        assertEquals("Pause", playPause.label)
        (playPause.visuals as PlayPauseButtonVisualsProvider).pauseLabel = "Hold"
        // The label is read from the visuals provider again at once, with no state change needed.
        assertEquals("Hold", playPause.label)
        assertTrue(playPause.performClick())
        assertTrue(player.state.paused)
        assertEquals("Play", playPause.label)

        val backward = controls.findViewById<PlayerActionButton>(R.id.player24i_seek_backward)!!
        val forward = controls.findViewById<PlayerActionButton>(R.id.player24i_seek_forward)!!
        assertTrue(backward.performClick())
        // From about 1 s, backward must land on 0 and forward on the duration, each within 1 ms.
        assertEquals(0.0, player.state.currentTime, 1.0)
        assertTrue(forward.performClick())
        assertEquals(player.state.duration, player.state.currentTime, 1.0)
        assertNotNull(forward.icon)
        assertEquals(View.VISIBLE, forward.visibility)

        // The controls hide after the delay unless something holds them.
        controls.actionDispatcher.tryExecute(ShowControlsPermanentlyAction(this, true))
        // The holder passed is the coroutine scope. Releasing with that same holder and false lets
        // the timer hide the controls.
        idleFor(6_000)
        assertTrue(controls.controlsVisible)
        controls.actionDispatcher.tryExecute(ShowControlsPermanentlyAction(this, false))
        idleFor(6_000)
        assertFalse(controls.controlsVisible)
        // Hidden controls leave the first child INVISIBLE rather than GONE, so it keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, controls.getChildAt(0).visibility)
        controls.actionDispatcher.tryExecute(KeepControlsAction)
        assertTrue(controls.controlsVisible)
        player.destroy()
    }

    @Test
    fun aKeyShowsHiddenControlsAndFocusesThem() = runBlocking {
        val player = PlayerExoPlayer(activity)
        player.source = sampleSource()
        // There is no autoPlay, so the player stays paused, and the controls are attached only
        // once it is ready.
        player.initializePlayer()
        player.waitFor { player.state.ready }
        controls.player = player
        idleFor(6_000)
        assertFalse(controls.controlsVisible)

        // The key that shows the controls does nothing more; the focus goes to play/pause.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        assertTrue(controls.controlsVisible)
        assertTrue(playPause.isFocused)
        // The key must not have toggled playback.
        assertTrue(player.state.paused)
        idleFor(6_000)
        assertFalse(controls.controlsVisible)
        player.destroy()
    }

    @Test
    fun textsShowTheStateAndFollowItsEvents() = runBlocking {
        // A text bound to the currentTime extractor is placed inside the controls so it follows
        // the same player.
        val currentTime = PlayerText(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.playerTextExtractor, "currentTime").build())
        (controls.getChildAt(0) as android.view.ViewGroup).addView(currentTime)
        val player = PlayerExoPlayer(activity)
        player.source = sampleSource()
        controls.player = player
        player.initializePlayer()
        player.waitFor { player.state.ready }

        // currentTime is shown as the raw Double string, while remaining time is the duration
        // minus the position, formatted as -m:ss.
        assertEquals("0.0", currentTime.text.toString())
        assertEquals("-0:04", remainingTime.text.toString())
        player.play()
        player.waitFor { player.state.currentTime >= 1500 }
        player.pause()
        assertEquals(player.state.currentTime.toString(), currentTime.text.toString())
        // The expected text runs the remaining milliseconds, truncated by toLong, through the same
        // formatter.
        val expected = "-" + DurationFormatter.withHours().formatDuration((player.state.duration - player.state.currentTime).toLong())
        assertEquals(expected, remainingTime.text.toString())

        // A paused seek updates the time at once; the ended player plays from the start.
        player.seek(2500.0)
        // 4 s minus 2.5 s leaves 1.5 s, which is shown as -0:01.
        assertEquals("-0:01", remainingTime.text.toString())
        player.play()
        player.waitFor { player.state.ended }
        assertEquals("Play", playPause.label)
        assertTrue(playPause.performClick())
        player.waitFor { player.state.playing }
        // Clicking play on an ended player restarts near the start, not at the end.
        assertTrue(player.state.currentTime < 1000)
        player.destroy()
    }

    /**
     * A live preview state with the position fixed at 60000 and the seekable range starting at 0,
     * so seekableEnd sets how far behind the edge the position is.
     */
    private fun liveState(seekableEnd: Int, paused: Boolean = false, programEnd: String = "") = EditModePlayer(
        activity,
        Robolectric.buildAttributeSet()
            .addAttribute(R.attr.player24i_live, "true")
            .addAttribute(R.attr.player24i_paused, paused.toString())
            .addAttribute(R.attr.player24i_currentTime, "60000")
            .addAttribute(R.attr.player24i_seekableStart, "0")
            .addAttribute(R.attr.player24i_seekableEnd, seekableEnd.toString())
            .addAttribute(R.attr.player24i_programEnd, programEnd)
            .build()
    )

    @Test
    fun actionsFollowTheLiveState() {
        val player = FakePlayer(liveState(seekableEnd = 0))
        controls.player = player
        val dispatcher = controls.actionDispatcher

        // Live without a seekable range: only stop.
        assertEquals("Stop", playPause.label)
        // Neither PauseAction nor PlayAction is enabled, and the forward seek button is disabled
        // as well.
        assertFalse(dispatcher.isEnabled(PauseAction) || dispatcher.isEnabled(PlayAction))
        assertFalse(controls.findViewById<PlayerActionButton>(R.id.player24i_seek_forward)!!.isEnabled)
        assertTrue(playPause.performClick())
        assertEquals(listOf("stop"), player.calls)

        player.fakeState = liveState(seekableEnd = 64_000)
        // Changing fakeState alone is not noticed; the TimeUpdateEvent makes the controls read the
        // state again.
        player.send(TimeUpdateEvent())
        assertEquals("Pause", playPause.label)
        // Four seconds behind the edge (60000 of 64000) still reads LIVE.
        assertEquals("LIVE", remainingTime.text.toString())
        assertTrue(dispatcher.tryExecute(SeekForwardAction(0, SeekTrigger.BUTTON)))
        // The forward seek lands exactly on seekableEnd, 64000, as the recorded call shows.
        assertEquals("seek 64000.0", player.calls.last())

        player.fakeState = liveState(seekableEnd = 75_000, paused = true)
        player.send(TimeUpdateEvent())
        // Fifteen seconds behind the edge (60000 of 75000) shows as -0:15 instead of LIVE.
        assertEquals("-0:15", remainingTime.text.toString())
        assertEquals("Play", playPause.label)
        // A paused live state refuses PauseAction, so no pause call is recorded.
        assertFalse(dispatcher.tryExecute(PauseAction))
        assertNotEquals("pause", player.calls.last())

        // 15 s behind the edge, the program's end is an hour and 15 s away.
        val programEnd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date(System.currentTimeMillis() + 3_600_000))
        player.fakeState = liveState(seekableEnd = 75_000, programEnd = programEnd)
        player.send(TimeUpdateEvent())
        // The prefix -1:00:1 lets the seconds drift between formatting and the check. If the check
        // fails, the message shows the actual text.
        assertTrue(remainingTime.text.toString(), remainingTime.text.startsWith("-1:00:1"))

        controls.player = null
        // Detaching the player clears the text.
        assertEquals("", remainingTime.text.toString())
    }

    @Test
    fun seekIconsOfAnyAmountDimOnlyWhenDisabled() {
        val visuals = RelativeSeekButtonVisualsProvider(activity)
        visuals.forwardIcon = ColorDrawable(Color.WHITE)
        // A 15 s forward icon is built from a white drawable; an empty state array means not
        // enabled.
        val icon = visuals.get(SeekForwardAction(0, SeekTrigger.BUTTON, 15_000.0), true)!!.icon!!
        icon.state = intArrayOf()
        // A disabled icon draws at alpha 128, while the drawable given to the provider keeps 255.
        assertEquals(128, icon.current.alpha)
        assertEquals(255, visuals.forwardIcon!!.alpha)
    }
}
