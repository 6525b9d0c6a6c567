package com.drabelix.player.controls

import com.drabelix.player.base.CanPlayEvent
import com.drabelix.player.base.DurationChangeEvent
import com.drabelix.player.base.LoadedMetadataEvent
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.TimeUpdateEvent

/**
 * Generates remaining time info to display as the text of a button, progress indicator and such.
 * For VOD you can expect a '-10:21' like form describing the time/step left till the end.
 * While for live you should see 'LIVE' most of the time but a timeshift form like '-10:21'
 * when the presented moment is further than [timeshiftLimit] from the head of the stream.
 */
class RemainingTimeTextExtractor : PlayerTextExtractorSeeking() {
    var durationFormatter = DurationFormatter.withHours()
    var showIsLive = true
    var liveText = "LIVE"
    /**
     * This is compared against msDiff in the same unit, so 10_000.0 is 10 seconds behind the live
     * edge.
     */
    var timeshiftLimit = 10_000.0

    override val watchedEvents = listOf(
            CanPlayEvent::class.java,
            DurationChangeEvent::class.java,
            LoadedMetadataEvent::class.java,
            TimeUpdateEvent::class.java
    )

    /**
     * The presentation time prefers the shared seek target while seeking, then the player's own
     * seeking time, then the current time.
     */
    override fun extractText(playerState: PlayerState, seekingContext: SharedSeekingContext?, timeProvider: TimeProvider): String {
        // retrieve the presentation time, the represented moment of the playback within the boundary
        // of the presented time range (0 at the start).
        val presentationTime: Double = seekingContext?.target?.takeIf { seekingContext.seeking }
                ?: playerState.seekingTime?.takeIf { playerState.seeking }
                ?: playerState.currentTime

        val timelineDuration = playerState.duration

        if (!playerState.live) {
            // For example, a duration of 600000 and a position of 21000 format 579000 after the
            // minus sign.
            return "-" + durationFormatter.formatDuration((timelineDuration - presentationTime).toLong())
        }

        val nowMillis = timeProvider.currentTimeMillis()

        val timelineTail: Double = playerState.seekableRange.end

        // the program end moment, it is the preferred way for e.g. Timeshift, Catchup
        val programMillis = playerState.source?.metadata?.programEnd?.time
        // UTC offset associated with the time of segmentation start
        val utcOffsetMillis = playerState.utcTimestampOffset

        if (programMillis != null) {
            // if the wall-clock end moment of the program is known
            // show the time left till that moment
            val remainingMillis = if (utcOffsetMillis != null) {
                // The wall-clock moment being presented is the UTC offset plus the position, and
                // the remaining time runs from there to the program end.
                programMillis - (utcOffsetMillis + presentationTime).toLong()
            } else {
                // Without an offset, the presented wall-clock time is estimated as now minus the
                // distance behind the seekable end.
                programMillis - nowMillis - (presentationTime - timelineTail).toLong()
            }
            return "-" + durationFormatter.formatDuration(remainingMillis)
        }

        val msDiff = if (utcOffsetMillis != null) {
            // if UTC timeline time is available
            // calculate timeshift using the current moment
            (utcOffsetMillis + presentationTime).toLong() - nowMillis
        } else {
            // otherwise just compare the presented position to the end of the presented timeline
            (presentationTime - timelineTail).toLong()
        }

        // msDiff is negative when behind the edge. -4000 shows the live text, while exactly -10000
        // or lower shows a time.
        if (showIsLive && msDiff > -timeshiftLimit) {
            // return LIVE only if the presented moment is within the timeshift limit
            return liveText
        }
        // msDiff is negated so the formatter gets a positive amount, e.g. -15000 is formatted as
        // 15000.
        return "-" + durationFormatter.formatDuration(-msDiff)
    }
}
