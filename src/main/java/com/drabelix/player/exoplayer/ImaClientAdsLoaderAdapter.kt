package com.drabelix.player.exoplayer

import android.net.Uri

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.impl.AdvertisementProperty

import java.io.IOException
import java.net.URI
import kotlin.math.abs

/**
 * An implementation of [BaseClientAdsLoader] that delegates to an [ImaAdsLoader] internally.
 */
class ImaClientAdsLoaderAdapter(private val adsLoader: ImaAdsLoader) : BaseClientAdsLoader {
    companion object {
        /**
         * When re-constructing the IMA timeline, we consider an ad group to match a previous
         * one if their offsets are within this tolerance.
         */
        private const val GROUP_OFFSET_TOLERANCE = 500.0
    }

    private var sourceAds: SourceImaAds? = null
    private var eventListener: AdsLoader.EventListener? = null
    private var player: Player? = null
    private val componentListener = ComponentListener()
    private val baseLoaderListeners = mutableListOf<BaseClientAdsLoader.AdsLoaderListener>()
    private var adPlaybackState: AdPlaybackState = AdPlaybackState.NONE

    /**
     * This list is filled with incoming IMA ad events relating to loaded ads. Once an ad is loaded
     * its details (duration etc) are provided, which we append to the source ads model. Because
     * `onAdPlaybackState` in the event listener is called quite frequently, we can't interrogate
     * the incoming IMA events each time its called. So we're storing them here.
     */
    private val imaAds = mutableListOf<Ad>()

    /**
     * Keeps track of which ads we've already reported.
     */
    private val reportedSet = mutableSetOf<Pair<Int, Int>>()

    /**
     * Keeps track of which ads we've already reported as skipped.
     */
    private val skippedSet = mutableSetOf<Pair<Int, Int>>()

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {
        adsLoader.handlePrepareError(adsMediaSource, adGroupIndex, adIndexInAdGroup, exception)
        // The report is refreshed after each prepare attempt, whether it succeeds or fails.
        reportAdDetails()
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
        adsLoader.handlePrepareComplete(adsMediaSource, adGroupIndex, adIndexInAdGroup)
        reportAdDetails()
    }

    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        // This is set before delegating, so callbacks raised during start can already be
        // forwarded.
        this.eventListener = eventListener
        baseLoaderListeners.forEach { it.onLoaderStart(this) }

        // Create a sourceAds model. Either we're lucky and it has already been provided, or
        // we'll build one based on the provided URI.
        sourceAds = when(adsId) {
            is SourceImaAds -> adsId
            is Uri -> SourceImaAds.Builder().apply { url = adsId.toURI() }.build()
            else -> null
        }

        // Reset before delegating, as a restarted loader delivers its playback state during start.
        adPlaybackState = AdPlaybackState.NONE
        imaAds.clear()
        reportedSet.clear()

        // componentListener is registered instead of the caller's listener, so this adapter sees
        // every playback state before passing it on.
        adsLoader.start(adsMediaSource, adTagDataSpec, adsId, adViewProvider, componentListener)
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        // This must be the same listener instance that was passed to start.
        adsLoader.stop(adsMediaSource, componentListener)
        baseLoaderListeners.forEach { it.onLoaderStop(this) }
        this.eventListener = null
        sourceAds = null

        adPlaybackState = AdPlaybackState.NONE
        imaAds.clear()
        reportedSet.clear()
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
        adsLoader.setSupportedContentTypes(*contentTypes)
    }

    override fun release() {
        player = null
        adsLoader.release()
    }

    override fun setPlayer(player: Player?) {
        this.player = player
        adsLoader.setPlayer(player)
    }

    override fun skipAd() {
        adsLoader.skipAd()
    }

    override fun clickAd() {
        // TODO: How will we do this?
    }

    override fun addAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners.add(listener)
    }

    override fun removeAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners.remove(listener)
    }

    private fun onAdPlaybackState(adPlaybackState: AdPlaybackState) {
        this.adPlaybackState = adPlaybackState
        reportAdDetails()
    }

    /**
     * This method collects all the data we need for reporting
     */
    private fun reportAdDetails() {
        // Catch our bearings. Nothing will be reported without source ads.
        val sourceAds = sourceAds ?: return
        // Without a player, the current time is taken as 0.
        val currentTime = toPlayerTime(player?.currentPosition ?: 0L)

        // Then we'll start building up a report
        val adBreakInfos = mutableListOf<AdvertisementProperty.AdBreakInfo>()

        // Loop all known ad groups. A group contains several ads.
        for (adGroupIndex in 0 until adPlaybackState.adGroupCount) {
            val adGroup = adPlaybackState.getAdGroup(adGroupIndex)
            val adBreakOffset = toPlayerTime(adGroup.timeUs)

            // Now loop the ads.
            var played = TimelineEventPlayed.PLAYED
            var isSkippable = true
            // When count = -1 we don't know anything about how many ads are in this break yet.
            if (adGroup.count < 0) {
                played = TimelineEventPlayed.UNPLAYED
                isSkippable = false
            }

            // Just loop 'em.
            val ads = mutableListOf<com.drabelix.player.base.Ad>()
            repeat(adGroup.count) { adIndex ->
                val imaAd = findImaAd(adBreakOffset, adIndex)
                val duration = adGroup.durationsUs[adIndex]
                // The last AVAILABLE, UNAVAILABLE or SKIPPED ad sets the break's state. With
                // states [SKIPPED, AVAILABLE] the break is UNPLAYED, and with [AVAILABLE, SKIPPED]
                // it is SKIPPED. Other states leave it as is, and a group with count 0 stays
                // PLAYED.
                when (adGroup.states[adIndex]) {
                    AdPlaybackState.AD_STATE_AVAILABLE,
                    AdPlaybackState.AD_STATE_UNAVAILABLE -> {
                        played = TimelineEventPlayed.UNPLAYED
                    }
                    AdPlaybackState.AD_STATE_SKIPPED -> {
                        played = TimelineEventPlayed.SKIPPED
                    }
                }

                // Build up report data
                ads += com.drabelix.player.base.Ad.Builder().apply {
                    this.adBreakIndex = adGroupIndex
                    this.adPosition = adIndex
                    embeddedUi = true

                    // If the ad group has no duration, fall back to the IMA ad's duration.
                    this.duration = when {
                        // C.TIME_UNSET is negative, so an unknown group duration falls through to
                        // the IMA ad.
                        duration > 0 -> toPlayerTime(duration)
                        imaAd == null -> 0.0
                        else -> toPlayerTime(imaAd.duration)
                    }

                    // Additionally, we'll also build metadata from our IMA Ad, if we have one
                    if (imaAd != null) {
                        this.title = imaAd.title
                        this.description = imaAd.description

                        // One IMA ad without a usable skip offset makes the whole break
                        // unskippable. Ads with no matching IMA ad leave the flag untouched.
                        if (imaAd.isSkippable && imaAd.skipTimeOffset >= 0) {
                            val skipOffset = toPlayerTime(imaAd.skipTimeOffset)
                            this.skipOffset = skipOffset
                            // The break is not skippable until the current position reaches the
                            // ad's skip offset.
                            if (currentTime < skipOffset) {
                                isSkippable = false
                            }
                        } else {
                            isSkippable = false
                        }

                        // Construct a URI for the click link, if possible
                        clickLink = imaAd.surveyUrl?.let { surveyUrl ->
                            URI(surveyUrl)
                        }
                    }
                }.build()
            }

            // If we've got an ad break that the user skipped, skipping should be allowed
            if (played == TimelineEventPlayed.SKIPPED) {
                // This overrides every earlier reason to clear the flag.
                isSkippable = true
            }

            // Build up a report from these ads
            adBreakInfos += AdvertisementProperty.AdBreakInfo(
                TimelineEvent.Builder().apply {
                    type = SourceTimelineEventType.ADVERTISEMENT
                    start = adBreakOffset
                    // Start equals end, so the break is reported as a single point in time.
                    end = adBreakOffset
                    this.played = played
                }.build(),
                adBreakOffset,
                AdBreak.Builder().apply {
                    adBreakIndex = adGroupIndex
                    this.adBreakOffset = adBreakOffset
                    totalAds = adGroup.count.coerceAtLeast(0)
                }.build(),
                ads,
                isSkippable,
            )
        }

        // Report
        baseLoaderListeners.forEach { it.onAdDetails(sourceAds, adBreakInfos) }
    }

    /**
     * Find an IMA ad from stored IMA ads that matches ad break offset and index
     */
    private fun findImaAd(adBreakOffset: Double, adIndex: Int): Ad? {
        // The result is null when no stored ad matches both the offset tolerance and the index.
        return imaAds.firstOrNull { ad ->
            val adPodInfo = ad.adPodInfo
            val imaAdBreakOffset = toPlayerTime(adPodInfo.timeOffset)
            // IMA's adPosition starts at 1 and ExoPlayer's ad index starts at 0, so the second ad
            // in a pod (adPosition 2) matches adIndex 1.
            val imaAdIndex = adPodInfo.adPosition - 1

            adBreakOffsetMatches(imaAdBreakOffset, adBreakOffset) && imaAdIndex == adIndex
        }
    }

    /**
     * Checks if two ad break offsets match w/o actually being the same; this is because IMA and
     * ExoPlayer calculates this offset differently.
     */
    private fun adBreakOffsetMatches(imaOffset: Double, adGroupOffset: Double) = when {
        // Two infinite offsets are equal, so this branch makes the end-of-source group match an
        // IMA ad with a negative offset.
        imaOffset.isInfinite() -> adGroupOffset.isInfinite()
        imaOffset.isNaN() -> false
        else -> abs(imaOffset - adGroupOffset) < GROUP_OFFSET_TOLERANCE
    }

    /**
     * Convert to player time from ExoPlayer
     */
    private fun toPlayerTime(exoPlayerTimeUs: Long) = when (exoPlayerTimeUs) {
        // An unset time is reported as 0.0, not as a negative sentinel.
        C.TIME_UNSET -> 0.0
        C.TIME_END_OF_SOURCE -> Double.POSITIVE_INFINITY
        else -> Util.usToMs(exoPlayerTimeUs).toDouble()
    }

    /**
     * Convert to player time from IMA API
     */
    private fun toPlayerTime(imaTime: Double) = when {
        // A negative IMA offset maps to infinity so it matches the group ExoPlayer places at
        // C.TIME_END_OF_SOURCE. Seconds become milliseconds: 12.5 becomes 12500.0.
        imaTime < 0 -> Double.POSITIVE_INFINITY
        else -> imaTime * 1000
    }

    private inner class ComponentListener : AdsLoader.EventListener {
        override fun onAdPlaybackState(adPlaybackState: AdPlaybackState) {
            // Local state and the report are updated before the caller's listener is notified.
            this@ImaClientAdsLoaderAdapter.onAdPlaybackState(adPlaybackState)
            eventListener?.onAdPlaybackState(adPlaybackState)
        }

        override fun onAdClicked() {
            eventListener?.onAdClicked()
        }

        override fun onAdTapped() {
            eventListener?.onAdTapped()
        }

        override fun onAdLoadError(error: AdsMediaSource.AdLoadException, dataSpec: DataSpec) {
            eventListener?.onAdLoadError(error, dataSpec)
        }
    }

    /**
     * IMA has an odd two-phase creation because the event listener requires a loader at construction
     * and vice versa. Break the model with this exit ramp wrapper, and set [adapter] when ready.
     */
    class ProxyEventListener : AdEvent.AdEventListener {
        /**
         * Events that arrive while this is null are dropped.
         */
        var adapter: ImaClientAdsLoaderAdapter? = null

        override fun onAdEvent(event: AdEvent) {
            adapter?.onAdEvent(event)
        }
    }

    fun onAdEvent(event: AdEvent) {
        val ad = event.ad
        // Only loaded linear ads are kept. If an ad is loaded twice, findImaAd uses the first
        // stored copy.
        if (event.type == AdEvent.AdEventType.LOADED && ad != null && ad.isLinear) {
            imaAds += ad
            reportAdDetails()
        }
    }
}
