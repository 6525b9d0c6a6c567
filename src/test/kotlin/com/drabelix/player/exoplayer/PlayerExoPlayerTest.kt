/*
 * Walks one ExoPlayer-backed player through its whole life on the bundled sample source: autoplay,
 * pause, seek, play to the end, stop, unload and destroy. After each step it checks the state
 * snapshot and the names of the recorded events.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.recordEvents
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerExoPlayerTest {
    @Before
    fun setUp() = resetDecoders()

    @Test
    fun playsPausesSeeksStopsAndUnloadsASource() = runBlocking {
        val player = PlayerExoPlayer(RuntimeEnvironment.getApplication())
        val events = player.recordEvents()
        var endedAtTimeUpdate = false
        // Captures ended at each time update; the test expects one to fire after the end is
        // reached.
        player.addEventListener("timeupdate") { endedAtTimeUpdate = player.state.ended }
        val source = sampleSource()
        player.source = source
        player.autoPlay = true
        player.initializePlayer()

        player.waitFor { player.state.currentTime >= 1000 }
        assertTrue(events.containsAll(listOf("loadstart", "loadedmetadata", "loadeddata", "canplay", "durationchange", "play", "playing", "timeupdate")))
        // The bundled sample lasts about 4000 ms, allowing 100 ms either way.
        assertEquals(4000.0, player.state.duration, 100.0)
        // The seekable range is expected to span the whole duration.
        assertEquals(TimeRange(0.0, player.state.duration), player.state.seekableRange)
        assertEquals(ReadyState.HAVE_ENOUGH_DATA, player.state.readyState)
        assertTrue(player.state.playing && !player.state.paused)
        assertEquals(source, player.state.source)
        // The undetermined language of sample.mp4's audio is no language.
        assertNull(player.state.audioTracks.single().language)

        player.pause()
        assertTrue(player.state.paused)
        assertEquals("pause", events.last())
        val pausedAt = player.state.currentTime
        player.seek(3000.0)
        // seeked is already the last event when seek returns, before the player is ready again.
        assertEquals("seeked", events.last())
        player.waitFor { player.state.ready }
        assertEquals(3000.0, player.state.currentTime, 1.0)
        // Shows the seek moved the time forward rather than playback reaching 3000 ms by itself.
        assertTrue(pausedAt < 3000.0)

        player.play()
        player.waitFor { player.state.ended }
        assertEquals(player.state.duration, player.state.currentTime, 1.0)
        assertTrue(endedAtTimeUpdate)

        player.stop()
        assertTrue(player.state.paused)
        player.unload()
        // Unloading fires emptied and resets the source, ready state and playing flag.
        assertEquals("emptied", events.last())
        assertNull(player.state.source)
        assertEquals(ReadyState.HAVE_NOTHING, player.state.readyState)
        assertFalse(player.state.playing)
        player.destroy()
    }
}
