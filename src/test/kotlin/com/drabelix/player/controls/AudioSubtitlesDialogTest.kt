/*
 * Checks the audio and subtitle dialog against a three-audio MKV. The dialog must list the tracks,
 * reflect and change the selection, and pause playback while open. After it closes, playback
 * resumes and the controls can hide.
 */
package com.drabelix.player.controls

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ListView
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.recordEvents
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import com.drabelix.player.exoplayer.PlayerExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioSubtitlesDialogTest {
    /**
     * Item labels come from each adapter item's toString, in adapter order.
     */
    private fun ListView.labels() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun listsAndSwitchesTheTracksWhilePlaybackWaits() = runBlocking {
        resetDecoders()
        val activity = Robolectric.setupActivity(Activity::class.java).apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
        val controls = LayoutInflater.from(activity).inflate(R.layout.player24i_controls, null) as PlayerControlsView
        activity.setContentView(controls)
        val player = PlayerExoPlayer(activity)
        controls.player = player
        player.source = sampleSource { url = File("src/test/resources/media/tracks.mkv").absoluteFile.toURI() }
        player.autoPlay = true
        player.initializePlayer()
        // The PCM media plays out at once under the test's clock, so it plays again as the dialog opens.
        player.waitFor { player.state.ended && player.state.audioTracks.size == 3 }
        player.play()

        val dialog = AudioSubtitlesDialog(controls.findViewById(R.id.player24i_play_pause)!!)
        dialog.show()
        // Showing the dialog pauses the player that play() has just restarted.
        assertTrue(player.state.paused)
        val audio = dialog.findViewById<ListView>(R.id.player24i_audio_list)!!
        val text = dialog.findViewById<ListView>(R.id.player24i_text_list)!!
        assertEquals(listOf("English (Main)", "English (Commentary)", "French"), audio.labels())
        // The checked row is the index of the current audio track within audioTracks.
        assertEquals(player.state.audioTracks.indexOf(player.state.audioTrack), audio.checkedItemPosition)
        assertEquals(listOf("Off", "English"), text.labels())
        // Row 0 is Off and is checked when the text track kind is EMPTY; otherwise the single
        // English subtitle at row 1 is checked.
        assertEquals(if (player.state.textTrack?.kind == TrackKind.EMPTY) 0 else 1, text.checkedItemPosition)

        // Row 2 is French and text row 1 is English. Both choices take effect asynchronously,
        // hence the wait for the languages.
        audio.performItemClick(null, 2, 2)
        text.performItemClick(null, 1, 1)
        player.waitFor { player.state.audioTrack?.language == "fr" && player.state.textTrack?.language == "en" }
        assertEquals(2, audio.checkedItemPosition)
        text.performItemClick(null, 0, 0)
        player.waitFor { player.state.textTrack?.kind == TrackKind.EMPTY }

        // Six seconds with the dialog open must not hide the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(controls.controlsVisible)
        // Recording starts only now, so only events caused by closing are counted.
        val events = player.recordEvents()
        dialog.findViewById<Button>(R.id.player24i_close)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue("play" in events)
        // After closing, the same six seconds do hide the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(controls.controlsVisible)
        player.destroy()
    }
}
