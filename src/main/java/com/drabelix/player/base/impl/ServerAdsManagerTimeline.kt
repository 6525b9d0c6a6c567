/*
 * Turns the advertisement events of a source's timeline into AdvertisementInfo records and hands
 * them to updateAdvertisements. load stores the source and takes ads from the metadata timeline,
 * falling back to the source's own timeline. setMetadata repeats that choice only while a source
 * is loaded, and unload clears both the source and the ad list. For live streams, UTC-seek events
 * are shifted by the player's current UTC offset while they are converted.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType

class ServerAdsManagerTimeline(callback: ServerAdsManager.Callback) : ServerAdsManagerBase(callback) {
    private var source: Source? = null

    /**
     * Accepts a source with timeline events of any type in either place, although only
     * ADVERTISEMENT events are kept later.
     */
    override fun canLoad(source: Source): Boolean = source.timeline.isNotEmpty() || source.metadata?.timeline?.isNotEmpty() == true

    override suspend fun load(source: Source): Source {
        this.source = source
        // Metadata ads take priority; the source's own timeline is used only when the metadata
        // yields no advertisement events.
        updateTimeline(source.metadata?.timeline.extractTimeline() ?: source.timeline.extractTimeline())
        return source
    }

    override fun setMetadata(metadata: SourceMetadata) {
        // Metadata that arrives before load or after unload is ignored.
        source ?: return

        val timeline = metadata.timeline.extractTimeline() ?: source?.timeline.extractTimeline()
        updateTimeline(timeline)
    }

    private fun List<SourceTimelineEvent>?.extractTimeline(): List<SourceTimelineEvent>? {
        val timeline = this?.filter { it.type == SourceTimelineEventType.ADVERTISEMENT }
        // Returns null rather than an empty list so that the callers' ?: falls through to the
        // other timeline.
        return timeline?.takeIf { it.isNotEmpty() }
    }

    private fun updateTimeline(timeline: List<SourceTimelineEvent>?) {
        // Input is already filtered to ads, so index is the event's position among the ads; a null
        // timeline clears all ads.
        val ads = timeline?.mapIndexedNotNull { index, timelineEvent ->
            timelineEvent.extractAdvertisement(index)
        } ?: emptyList()

        updateAdvertisements(ads)
    }

    private fun SourceTimelineEvent.extractAdvertisement(index: Int): AdvertisementInfo? {
        // extractTimeline has already filtered by type, so this check does not reject anything on
        // the current paths.
        if (type != SourceTimelineEventType.ADVERTISEMENT) return null

        val playerState = callback.state
        var start = start
        var end = end
        var skipOffset = skipOffset

        // UTC-based events on live streams are shifted by the stream's UTC offset
        if (playerState.live && seekType == SeekType.UTC) {
            // With no known offset the times stay unchanged; otherwise an ad at 30..60 with offset
            // 1000 becomes 1030..1060.
            playerState.utcTimestampOffset?.let {
                start += it
                end += it
                skipOffset = skipOffset?.plus(it)
            }
        }

        return AdvertisementInfo(
            index = index,
            start = start,
            end = end,
            skipOffset = skipOffset,
            name = name,
            clickLink = clickLink,
        )
    }

    override fun unload() {
        // Clearing source makes later setMetadata calls do nothing until the next load.
        source = null
        updateAdvertisements(emptyList())
    }

    class Provider : ServerAdsManagerProvider {
        override fun createServerAds(callback: ServerAdsManager.Callback): ServerAdsManager {
            return ServerAdsManagerTimeline(callback)
        }
    }
}
