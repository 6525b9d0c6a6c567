/*
 * Contract between the player and a manager for ads stitched into a source. A provider creates a
 * manager with a Callback that gives it the player state, the advertisement property, seeking and
 * URL opening. The player asks canLoad, then suspends on load, which returns the source to play.
 * After that it reports seeks, time updates, pauses, resumes, the end and timed metadata, and
 * forwards skip and click requests. unload ends the manager's work on the source.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.SeekOptions
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SeekedEvent
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata

/**
 * Tracks advertisements stitched into a source, adjusting the player's seeks around them.
 */
interface ServerAdsManager {
    fun canLoad(source: Source): Boolean
    /**
     * Returns the source the player should play, which need not be the one passed in.
     */
    suspend fun load(source: Source): Source
    fun setMetadata(metadata: SourceMetadata)
    fun unload()
    /**
     * Receives the builder of the pending seeked event together with the seek's options, so it can
     * change the event before it is sent.
     */
    fun adjustSeek(activeSeek: SeekedEvent.Builder, seekOptions: SeekOptions)
    fun reportSeek(from: Double, to: Double)
    fun reportTimeUpdate()
    fun reportPause()
    fun reportResume()
    fun reportEnded()
    fun reportTimedMetadata(type: String, value: String)
    fun skipAd()
    fun clickAd()

    /**
     * What the manager needs of the player.
     */
    interface Callback {
        val state: PlayerState
        // The manager reports ad progress through this shared property, whose own listener tells
        // the player of each change.
        val advertisementProperty: AdvertisementProperty
        // Seeks by current time with fresh default options unless told otherwise.
        fun seek(time: Double, type: SeekType = SeekType.CURRENT_TIME, options: SeekOptions = SeekOptions())
        fun openUrl(url: String)
    }
}

fun interface ServerAdsManagerProvider {
    fun createServerAds(callback: ServerAdsManager.Callback): ServerAdsManager
}
