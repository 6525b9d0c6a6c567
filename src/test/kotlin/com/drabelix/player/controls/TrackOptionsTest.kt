/*
 * Checks the labels and grouping that the audio and subtitle option generators produce from track
 * lists, with names translated through the Robolectric application context.
 */
package com.drabelix.player.controls

import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackOptionsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a main audio track; in the constructor's order the label comes before the language.
     */
    private fun audio(id: String, language: String?, label: String? = null) = AudioTrack(id, label, language, TrackKind.MAIN, false)

    @Test
    fun labelsTellRepeatedLanguagesApart() {
        val generator = CompleteAudioTrackOptionsGenerator(AudioTrackOptionsTranslatorAndroid(context))
        val tracks = listOf(audio("a1", "en", "Main"), audio("a2", "en", "Main"), audio("a3", "de"), audio("a4", null), audio("a5", "fr"), audio("a6", "fr"))

        // Languages that occur more than once get the track id appended, the given label is not
        // used, and a null language reads as Unknown.
        assertEquals(
            listOf("English (a1)", "English (a2)", "German", "Unknown", "French (a5)", "French (a6)"),
            generator.generate(tracks, null).map { it.label }
        )
        assertEquals("Audio", generator.title)
    }

    @Test
    fun subtitlesCanBeTurnedOff() {
        val generator = CompleteTextTrackOptionsGenerator(context)
        val off = TextTrack("off", null, null, TrackKind.EMPTY, null, null, true)
        val english = TextTrack("t1", null, "en", TrackKind.SUBTITLES, null, null, false)

        // The off track is listed first though passed last, and its option carries only that
        // track.
        val options = generator.generate(listOf(english, off), english)
        assertEquals(listOf("Off", "English"), options.map { it.label })
        assertEquals(listOf(off), options[0].tracks)
    }
}
