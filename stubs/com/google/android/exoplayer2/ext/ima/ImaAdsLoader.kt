/*
 * Stand-in for ExoPlayer's IMA extension loader (com.google.android.exoplayer:extension-ima is not
 * served here). It fetches no ad tag and plays no ad: each start reports one pre-roll ad group
 * whose ad could not be loaded, so the content plays on; skipAd marks the playing group skipped.
 */
package com.google.android.exoplayer2.ext.ima

import android.os.Handler
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

/**
 * The listener is kept but never called, whereas IMA's loader passes it the SDK's ad events.
 */
class ImaAdsLoader(@Suppress("unused") private val adEventListener: AdEvent.AdEventListener) : AdsLoader {
    private val handler = Handler(Looper.getMainLooper())
    private var player: Player? = null
    private var eventListener: AdsLoader.EventListener? = null
    private var adPlaybackState = AdPlaybackState.NONE

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        player = null
    }

    /**
     * The content types are ignored here; IMA's loader records them as the media types its ads may
     * use.
     */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {
    }

    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        this.eventListener = eventListener
        adPlaybackState = AdPlaybackState(adsId, 0L).withAdCount(0, 1).withAdLoadError(0, 0)
        handler.post { report() }
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        this.eventListener = null
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
    }

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {
        adPlaybackState = adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup)
        report()
    }

    fun skipAd() {
        val adGroupIndex = player?.takeIf { it.isPlayingAd }?.currentAdGroupIndex ?: return
        adPlaybackState = adPlaybackState.withSkippedAdGroup(adGroupIndex)
        report()
    }

    private fun report() {
        eventListener?.onAdPlaybackState(adPlaybackState)
    }
}
