package com.drabelix.player.base.impl

import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AdvertisementSelection
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.SeekOptions
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SeekedEvent
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.StartupAdvertisement
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.currentTimeOf

import java.net.URI

/**
 * Base class for implementing the ServerAdsManager.
 */
abstract class ServerAdsManagerBase(protected val callback: ServerAdsManager.Callback) : ServerAdsManager {

    /**
     * The advertisement currently being played.  Kept in case it is no longer found in the
     * list of advertisements on the next update.
     */
    private var activeAdvertisement: AdvertisementInfo? = null

    /**
     * Set when seeking.  Used to determine if the user has seeked in continuous playback.
     */
    private var hasSeeked: Boolean = false

    /**
     * Set when an advertisement ends, no new advertisement has started and the snapback
     * time lies past the end of the advertisement.
     */
    private var shouldSnapback: Boolean = false

    /**
     * The time the user seeked to before an advertisement seek occurred.  It is cleared
     * when a seek isn't adjusted, when an advertisement is skipped to it, or once the
     * snapback seek is performed.
     */
    private var snapbackTime: Double? = null

    /**
     * If a snapback seek is required, this will be set to true when the seek occurs
     * for startup.
     */
    private var startupAdvertisement: Boolean = false

    /**
     * The list of advertisements reported to this tracker.  In essence, this list
     * should mirror the list provided to the player internally.
     */
    private val advertisements = mutableListOf<AdvertisementInfo>()

    /**
     * The list of advertisement breaks reported to this tracker.  In essence, this list
     * should mirror the list provided to the player internally.
     */
    private val adBreakInfos = mutableListOf<AdvertisementProperty.AdBreakInfo>()

    /**
     * If true, playback has continued without an unadjusted seek.  An advertisement that ends
     * under these circumstances is marked as played through, rather than skipped.
     */
    private var continuousPlayback: Boolean = true

    /**
     * The most recent playback position reported by the player.  It is initially negative,
     * so that the first update starts in continuous playback.
     */
    private var previousTime: Double = -1.0

    /**
     * The original type of seek to snapback to, from the seek that triggered the advertisement.
     */
    private var snapbackType: SeekType = SeekType.CURRENT_TIME

    /**
     * The advertisement that is actively being played.
     */
    private var activeAdvertisementIndex: Int = -1

    /**
     * Forces the advertisement data to be updated, even if an update isn't necessary to signal
     * advertisement state to the player.
     */
    private var forceUpdate: Boolean = true

    companion object {
        @JvmStatic
        protected val seekOptionsSkip = SeekOptions(suppressAdvertisements = true)
        @JvmStatic
        protected val seekOptionsSnapback = SeekOptions(advertisementSnapback = true)
        @JvmStatic
        protected val seekOptionsStartup = SeekOptions(advertisementSnapback = true, suppressAdvertisements = true)
    }

    //region Public Interface

    override fun adjustSeek(activeSeek: SeekedEvent.Builder, seekOptions: SeekOptions) {

        val from = callback.state.currentTime
        val to = activeSeek.currentTime

        // No seek occurred, only handle advertisement restriction
        if (from == to) {

            // The time does not move, but a restricted or advertisement-flagged seek still records
            // its target for a later snapback.
            if (activeSeek.seekingRestricted || activeSeek.unskippableAdvertisement ||
                activeSeek.forcedAdvertisement) {

                snapbackTime = activeSeek.time
                snapbackType = activeSeek.type
            }

            return
        }

        // Determine the set of advertisements encountered from the new time, and current time if different
        val advertisementsOver = mutableListOf<AdvertisementInfo>()

        // The end is exclusive, and the last listed match wins when advertisements overlap.
        val activeAdvertisementFrom = advertisements.lastOrNull { from >= it.start && from < it.end }
        val activeAdvertisementTo = advertisements.lastOrNull { to >= it.start && to < it.end }

        // Only advertisements touching the range between both times are kept, endpoints included.
        advertisements.filter { it.start <= to && from <= it.end }.let { advertisementsOver.addAll(it) }

        // Perform the seek adjustment algorithm
        val adjustmentFrom = SeekAdjustment(from, activeAdvertisementFrom)
        val adjustmentTo = SeekAdjustment(to, activeAdvertisementTo)

        val adjustment = adjustSeek(adjustmentFrom, adjustmentTo, advertisementsOver, seekOptions)

        // Handle the adjusted time
        if (adjustment == adjustmentTo) {

            snapbackTime = null
            hasSeeked = true
            continuousPlayback = false

        } else if (adjustment.time == adjustmentFrom.time) {

            // The seek is held at the current time; remember where it was headed

            snapbackTime = activeSeek.time
            snapbackType = activeSeek.type

            // The seek is held at the current time, inside an advertisement that cannot be left
            // yet.
            activeSeek.currentTime = adjustment.time
            activeSeek.unskippableAdvertisement = true
            activeSeek.adBreakOffset = adjustment.advertisement?.start

        } else {

            snapbackTime = activeSeek.time
            snapbackType = activeSeek.type
            continuousPlayback = true

            // The seek is redirected to an advertisement's start. Playing it from there counts as
            // continuous.
            activeSeek.currentTime = adjustment.time
            activeSeek.forcedAdvertisement = true
            activeSeek.adBreakOffset = adjustment.advertisement?.start
        }

        // Mark start-up snapback if possible; any later seek replaces the mark
        startupAdvertisement = seekOptions.startupPosition && snapbackTime != null
    }

    /**
     * Performs the seek adjustment algorithm.
     *
     * @param from The current time before the seek occurred.
     * @param to The time after the seek occurred.
     * @param over The set of advertisements that were seeked over.
     * @param seekOptions The seek options tracked with the seek event that occurred.
     * @return The resolved time and corresponding advertisement.
     */
    open fun adjustSeek(from: SeekAdjustment, to: SeekAdjustment, over: List<AdvertisementInfo>, seekOptions: SeekOptions): SeekAdjustment {

        // Allow seeking to the current position
        if (to.time == from.time) {

            return to
        }

        // When seeking backwards, stay in the active advertisement unless it can be restarted
        if (to.time < from.time) {

            // With no active advertisement, backward seeks are always allowed.
            val canRestartAd = from.advertisement?.canRestartAd ?: true

            // Stays in the current advertisement unless it may restart or advertisements are
            // suppressed.
            if (seekOptions.suppressAdvertisements || canRestartAd) {

                return to

            } else {

                return from
            }
        }

        val seekingRestrictions = callback.state.seekingRestrictions
        val seekingRestrictionsFilter = seekingRestrictions.advertisementFilter

        // Centralise advertisement selection for startup, suppressed or snapback advertisements
        val seekingRestrictionsSelection =
            when {
                seekOptions.suppressAdvertisements -> AdvertisementSelection.NONE
                // Startup advertisement rules override the general selection only for the startup
                // seek.
                seekOptions.startupPosition -> {
                    when (seekingRestrictions.startupAdvertisements) {
                        StartupAdvertisement.NONE -> AdvertisementSelection.NONE
                        StartupAdvertisement.PREROLL -> AdvertisementSelection.ALL
                        else -> seekingRestrictions.advertisementSelection
                    }
                }
                // A snapback seek only lands on advertisements when all of them are selected;
                // otherwise it goes straight to its target.
                seekOptions.advertisementSnapback -> {
                    when (seekingRestrictions.advertisementSelection) {
                        AdvertisementSelection.ALL -> AdvertisementSelection.ALL
                        else -> AdvertisementSelection.NONE
                    }
                }
                else -> seekingRestrictions.advertisementSelection
            }

        // Build a list of all advertisements encountered during the course of the seek
        val advertisementsOver = mutableListOf<AdvertisementInfo>()

        // The order is current, then passed over, then destination. Selecting ALL takes the
        // earliest and the other rules take the latest, so duplicate entries do not change the
        // result.
        from.advertisement?.let { advertisementsOver.add(it) }
        advertisementsOver.addAll(over)
        to.advertisement?.let { advertisementsOver.add(it) }

        // Now filter down to only those that match the specified restrictions
        val advertisementsFiltered = advertisementsOver.filter { TimelineEventPlayed.applyFilter(seekingRestrictionsFilter, it.played) }

        // Now apply the advertisement selection rule
        val advertisementSelected = applySelection(seekingRestrictionsSelection, advertisementsFiltered)

        // If there's no advertisement remaining, seek to the requested time
        if (advertisementSelected == null) {

            return to
        }

        // If the currently-active advertisement is still being used, simply return it
        if (advertisementSelected == from.advertisement) {

            return from
        }

        // Otherwise, seek to the start of the selected advertisement
        return SeekAdjustment(advertisementSelected.start, advertisementSelected)
    }

    // endregion

    // region Internal Logic

    private fun applySelection(selection: AdvertisementSelection, options: List<AdvertisementInfo>): AdvertisementInfo? = when (selection) {

        AdvertisementSelection.ALL -> options.firstOrNull()
        // NONE lets every seek reach its requested time.
        AdvertisementSelection.NONE -> null
        else -> options.lastOrNull()
    }

    /**
     * A helper function for derived classes to update advertisement metadata and report
     * the change to the [Player] via the [Callback].
     */
    protected fun updateAdvertisements(advertisements: List<AdvertisementInfo>) {

        // Remove inactive advertisements if needed

        if (this.advertisements.size > advertisements.size) {

            // Both lists are truncated to the new size together, which keeps adBreakInfos
            // index-aligned with advertisements.
            this.advertisements.subList(advertisements.size, this.advertisements.size).clear()
            this.adBreakInfos.subList(advertisements.size, this.adBreakInfos.size).clear()

            forceUpdate = true
        }

        for (i in advertisements.indices) {

            if (i < this.advertisements.size) {

                // Merging first keeps the playback state, so the ad break is built from the merged
                // entry.
                this.advertisements[i] = mergeAdvertisements(this.advertisements[i], advertisements[i])
                this.adBreakInfos[i] = mapAdBreak(this.advertisements[i])

            } else {

                this.advertisements.add(advertisements[i])
                this.adBreakInfos.add(mapAdBreak(advertisements[i]))

                forceUpdate = true
            }
        }

        // forceUpdate is set whenever the list size changed, which makes this update bypass the
        // unchanged-time early return.
        reportTimeUpdate()
    }

    /**
     * A helper function for derived classes to use when deserializing advertisements.  When
     * creating new [AdvertisementInfo] instances, if the previous entry exists in the list of
     * advertisements, it should be merged with the new entry.
     *
     * The playback state of the old entry is set on the new entry, overriding the values in
     * the new entry.  The resulting new entry is the return value.
     */
    protected fun mergeAdvertisements(oldInfo: AdvertisementInfo, newInfo: AdvertisementInfo): AdvertisementInfo {

        newInfo.wasPlayed = oldInfo.wasPlayed
        newInfo.wasSkipped = oldInfo.wasSkipped

        newInfo.isPlaying = oldInfo.isPlaying
        newInfo.currentTime = oldInfo.currentTime

        newInfo.wasStarted = oldInfo.wasStarted

        return newInfo
    }

    /**
     * A helper function for derived classes to map the given advertisement to an ad break,
     * which is reported to the [Player] via the [Callback].
     */
    protected fun mapAdBreak(advertisement: AdvertisementInfo): AdvertisementProperty.AdBreakInfo {

        val adSkipOffset = advertisement.skipOffset
        val adCanSkip = advertisement.canSkipAd
        val adBreakStart = advertisement.start

        val adBreakTimelineEvent = TimelineEvent.Builder().run {

            type = SourceTimelineEventType.ADVERTISEMENT
            start = advertisement.start
            end = advertisement.end
            name = advertisement.name
            played = advertisement.played

            build()
        }

        val adBreakPlayer = AdBreak.Builder().run {

            adBreakIndex = advertisement.index
            adBreakOffset = advertisement.start
            // Each advertisement is reported as its own break holding exactly one ad at position
            // 0.
            totalAds = 1

            build()
        }

        val ad = Ad.Builder().run {

            inStreamAdvertisement = true
            canRestart = advertisement.canRestartAd

            adBreakIndex = advertisement.index

            duration = advertisement.end - advertisement.start
            adPosition = 0

            skipOffset = adSkipOffset

            title = advertisement.name

            clickLink = advertisement.clickLink
            embeddedUi = advertisement.embeddedUi

            build()
        }

        // An advertisement with incomplete data yields a break containing no ads.
        val ads = listOfNotNull(if (advertisement.dataIncomplete) null else ad)

        return AdvertisementProperty.AdBreakInfo(adBreakTimelineEvent, adBreakStart, adBreakPlayer, ads, adCanSkip)
    }

    override fun reportTimeUpdate() {

        val state = callback.state

        val from = previousTime
        // With no media, NaN is used. It never equals another time, matches no advertisement, and
        // fails "< 0.0" and ">= adjustedEnd", so the old advertisement is neither played nor
        // skipped.
        val to = if (state.readyState == ReadyState.HAVE_NOTHING) Double.NaN else state.currentTime

        // Skip the update unless it is forced
        if (!forceUpdate) {

            // Only update if necessary
            if (from == to || state.seeking) {

                return
            }
        }

        // Track the advertisement seeked from and to
        val activeAdvertisementIndexOld = activeAdvertisementIndex
        // The first match by adjustedEnd is used here, while adjustSeek takes the last match by
        // end. Overlapping or extended advertisements can resolve differently in the two places.
        val activeAdvertisementIndexNew = advertisements.indexOfFirst { to >= it.start && to < it.adjustedEnd }

        // Helper function to handle advertisement entry retrieval
        fun advertisementAtIndex(index: Int): AdvertisementInfo? = advertisements.getOrNull(index)

        // If the list shrank and the old index is gone, fall back to the retained entry. This
        // happens only when an advertisement was actually active, so endAd is still sent for it.
        val activeAdvertisementOld = advertisementAtIndex(activeAdvertisementIndexOld) ?: activeAdvertisement.let {

            if (activeAdvertisementIndexOld >= 0) it else null
        }

        val activeAdvertisementNew = advertisementAtIndex(activeAdvertisementIndexNew)

        // Track the current state to calculate played/skipped values
        val wasSeeking = hasSeeked
        val wasSnapback = snapbackTime

        // Reset some state for updating
        forceUpdate = false
        shouldSnapback = false
        activeAdvertisementIndex = activeAdvertisementIndexNew
        activeAdvertisement = activeAdvertisementNew
        hasSeeked = false
        previousTime = to

        // Determine the "continuous playback" state for the first update
        if (from < 0.0) {

            continuousPlayback = true
        }

        //
        // Update the previous and current advertisement timing information
        //

        if (activeAdvertisementOld != null) {

            // Update the advertisement
            activeAdvertisementOld.currentTime = to

            // Update the current timeline event if necessary
            if (activeAdvertisementNew != activeAdvertisementOld) {

                // Change state
                activeAdvertisementOld.isPlaying = false

                // If the playback time exceeds the end, set some extra state
                if (to >= activeAdvertisementOld.adjustedEnd) {

                    // Reaching the end only counts as played when playback stayed continuous and
                    // no seek was reported since the last update. Otherwise it counts as skipped.
                    if (continuousPlayback && !wasSeeking) {

                        activeAdvertisementOld.wasPlayed = true

                    } else {

                        activeAdvertisementOld.wasSkipped = true
                    }

                    if (activeAdvertisementNew == null) {

                        // Snap back only when no other advertisement took over and the original
                        // target lies beyond this advertisement. A target inside it is already
                        // reached.
                        shouldSnapback = wasSnapback != null && callback.state.currentTimeOf(wasSnapback, snapbackType) > activeAdvertisementOld.adjustedEnd
                    }
                }
            }
        }

        if (activeAdvertisementNew != null && activeAdvertisementNew != activeAdvertisementOld) {

            // Update the advertisement
            activeAdvertisementNew.currentTime = to

            // Change state
            activeAdvertisementNew.isPlaying = true

            // Reaching an advertisement without seeking starts continuous playback
            if (!wasSeeking) {

                continuousPlayback = true
            }
        }

        // Both lists must stay in sync
        if (adBreakInfos.size != advertisements.size) {

            // Every index used below addresses both lists, so a mismatch would map the wrong
            // break.
            throw IllegalStateException("Advertisements data not in sync!")
        }

        // Update the previously active advertisement to reflect its current play state
        if (activeAdvertisementIndexOld >= 0 && activeAdvertisementIndexOld < adBreakInfos.size) {

            // The previous advertisement's isPlaying and played flags may have changed, so its ad
            // break is rebuilt.
            adBreakInfos[activeAdvertisementIndexOld] = mapAdBreak(advertisements[activeAdvertisementIndexOld])
        }

        // Update the now active advertisement to reflect its current play state
        if (activeAdvertisementIndexNew >= 0 && activeAdvertisementIndexNew != activeAdvertisementIndexOld && activeAdvertisementIndexNew < adBreakInfos.size) {

            adBreakInfos[activeAdvertisementIndexNew] = mapAdBreak(advertisements[activeAdvertisementIndexNew])
        }

        // Always update the list of ad breaks, when time is changed
        callback.advertisementProperty.scheduleAdBreaks(adBreakInfos)

        //
        // If a new advertisement has started, or the currently playing advertisement is changing
        //

        if (activeAdvertisementOld != null && activeAdvertisementNew != activeAdvertisementOld) {

            callback.advertisementProperty.endAd()
        }

        if (activeAdvertisementNew != null) {

            // Also restart when the same advertisement's data has just become complete but it was
            // never started.
            if (activeAdvertisementNew != activeAdvertisementOld || !activeAdvertisementNew.wasStarted && !activeAdvertisementNew.dataIncomplete) {

                if (!activeAdvertisementNew.wasStarted && !activeAdvertisementNew.dataIncomplete) {

                    activeAdvertisementNew.wasStarted = true
                }

                // The offset is 0 once the advertisement is marked started. It is -1 while its
                // data is still incomplete.
                callback.advertisementProperty.startAd(activeAdvertisementNew.start, if (activeAdvertisementNew.wasStarted) 0 else -1)
            }
        }

        //
        // Continuously update a few additional subtle states for the ad
        //

        if (activeAdvertisementNew?.canSkipAd == true) {

            callback.advertisementProperty.allowSkip()
        }

        //
        // Perform a snapback seek, once advertisements are done, if it is requested
        //

        if (shouldSnapback && wasSnapback != null) {

            // A startup snapback also suppresses advertisements, so the seek cannot be redirected
            // into another one.
            val seekOptions = if (startupAdvertisement) seekOptionsStartup else seekOptionsSnapback
            val seekTime = wasSnapback
            val seekType = snapbackType

            // This is cleared before seeking so the snapback is issued only once.
            snapbackTime = null

            callback.seek(seekTime, seekType, seekOptions)
        }
    }

    override fun reportSeek(from: Double, to: Double) {

        hasSeeked = true

        reportTimeUpdate()
    }

    override fun skipAd() {

        // With no active advertisement, skipping does nothing.
        val activeAdvertisement = advertisements.getOrNull(activeAdvertisementIndex) ?: return

        if (!activeAdvertisement.canSkipAd) {

            return
        }

        activeAdvertisement.wasSkipped = true

        val seekTime = snapbackTime
        val currentTime = previousTime

        // Skip straight to the pending snapback target when it lies ahead. Otherwise skip to the
        // advertisement's end. Either way, advertisements are suppressed so the seek is not
        // adjusted again.
        if (seekTime != null && callback.state.currentTimeOf(seekTime, snapbackType) > currentTime) {

            snapbackTime = null

            callback.seek(seekTime, snapbackType, seekOptionsSkip)

        } else {

            callback.seek(activeAdvertisement.end, SeekType.CURRENT_TIME, seekOptionsSkip)
        }
    }

    override fun clickAd() {

        val activeAdvertisement = advertisements.getOrNull(activeAdvertisementIndex) ?: return

        val clickLink = activeAdvertisement.clickLink ?: return

        callback.openUrl(clickLink.toString())
    }

    override fun reportPause() {
    }

    override fun reportResume() {
    }

    override fun reportEnded() {
    }

    override fun reportTimedMetadata(type: String, value: String) {
    }

    //endregion

    //region Inner Types

    data class AdvertisementInfo(

        val index: Int = 0,

        val start: Double = 0.0,
        val end: Double = 0.0,
        val adjustedEnd: Double = end,
        val dataIncomplete: Boolean = false,

        val skipOffset: Double? = null,

        val name: String? = null,
        val clickLink: URI? = null,

        val embeddedUi: Boolean = false,
        val canRestartAd: Boolean = false,

        var wasSkipped: Boolean = false,
        var wasPlayed: Boolean = false,

        var isPlaying: Boolean = false,
        var currentTime: Double = Double.NaN,

        var wasStarted: Boolean = false) {

        val played
            get() = when {
                // Playing state takes precedence over played or skipped, so a replayed
                // advertisement reports as playing.
                isPlaying -> when {
                    canSkipAd -> TimelineEventPlayed.PLAYING_SKIPPABLE
                    else -> TimelineEventPlayed.PLAYING_UNSKIPPABLE
                }
                wasPlayed -> TimelineEventPlayed.PLAYED
                wasSkipped -> TimelineEventPlayed.SKIPPED
                else -> TimelineEventPlayed.UNPLAYED
            }

        val canSkipAd: Boolean
            get() = when {
                // Once played or skipped, an advertisement stays skippable, so revisiting it never
                // blocks the user.
                wasSkipped || wasPlayed -> true
                // Skippable only while playing, with a finite current time at or past skipOffset.
                // An offset at or beyond end never enables skipping this way. For example, start
                // 10, end 40, skipOffset 15 becomes skippable once currentTime reaches 15.
                isPlaying && !currentTime.isInfinite() && !currentTime.isNaN() && (skipOffset?.let { !(it >= end) && it <= currentTime } ?: false) -> true
                else -> false
            }

        /**
         * Hashing on start alone stays consistent with equals, because equal entries always share
         * a start.
         */
        override fun hashCode() = start.hashCode()

        /**
         * Equality ignores index, adjustedEnd and all playback state, so a re-merged entry with
         * the same timing, skip offset and name equals the entry it replaced. The "!=" checks in
         * reportTimeUpdate therefore detect a change of advertisement, not a change of instance.
         */
        override fun equals(other: Any?) = other is AdvertisementInfo && start == other.start && end == other.end && skipOffset == other.skipOffset && name == other.name
    }

    data class SeekAdjustment(val time: Double, val advertisement: AdvertisementInfo?)
    //endregion
}
