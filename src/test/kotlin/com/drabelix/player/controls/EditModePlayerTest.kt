/*
 * Checks that EditModePlayer turns layout attributes into a preview player state, and that without
 * attributes it falls back to a fixed sample state.
 */
package com.drabelix.player.controls

import org.robolectric.RuntimeEnvironment
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimelineEventPlayed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditModePlayerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsThePreviewStateFromAttributes() {
        // The timeline has two breaks, at 1:00 and 11:00. currentTime 670000 lies inside the
        // second (660000 to 700000), so the first counts as played and the second as playing.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.player24i_timeline, "1:00-1:30 Ad,11:00-11:40 Skippable")
            .addAttribute(R.attr.player24i_currentTime, "670000")
            .addAttribute(R.attr.player24i_seekingTime, "700000")
            .addAttribute(R.attr.player24i_readyState, "HAVE_METADATA")
            .build()

        val state = EditModePlayer(context, attrs)

        assertEquals(listOf(60_000.0, 660_000.0), state.adBreaks)
        assertEquals(SourceTimelineEventType.ADVERTISEMENT, state.timeline[0].type)
        assertEquals(TimelineEventPlayed.PLAYED, state.timeline[0].played)
        // The ad is still unskippable at 670000 because its skip offset, 675000, lies ahead.
        assertEquals(TimelineEventPlayed.PLAYING_UNSKIPPABLE, state.timeline[1].played)
        assertEquals(700_000.0, state.seekingTime, 0.0)
        // A seekingTime together with readyState HAVE_METADATA makes the state seeking, waiting
        // and stalled, but not playing.
        assertTrue(state.seeking && state.waiting && state.stalled && !state.playing)
        assertEquals(1, state.currentAdBreak?.adBreakIndex)
        // The ad lasts 700000 minus 660000, that is 40000 ms.
        assertEquals(40_000.0, state.currentAd!!.duration, 0.0)
        assertEquals(675_000.0, state.currentAd!!.skipOffset!!, 0.0)
    }

    @Test
    fun fallsBackToTheSampleStateWithoutAttributes() {
        // With no attributes at all, the built-in sample is used: three timeline events, two video
        // tracks, and playing.
        val state = EditModePlayer(context)

        assertEquals(1_394_000.0, state.duration, 0.0)
        assertEquals(3, state.timeline.size)
        assertEquals("Tears of Steel", state.source?.metadata?.title)
        assertEquals("video/mp4", state.source?.mimeType.toString())
        assertEquals(listOf("720p", "480p"), state.videoTracks.map { it.id })
        assertEquals(848, state.videoTracks[1].width)
        assertNull(state.currentAd)
        assertTrue(!state.seeking && state.playing)
    }
}
