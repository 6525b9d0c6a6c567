/*
 * Holds the scheduled ad breaks and the ad now playing, and calls onChange once after each change
 * so the owner can republish the player state. scheduleAdBreaks replaces the schedule. startAd and
 * endAd move between ads. allowSkip and clear cover skipping and reset. The timeline and break
 * offsets are derived from the schedule on every read, so they cannot fall out of step with it.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.TimelineEvent

/**
 * The advertisement part of the player state; [onChange] is told after every change.
 */
class AdvertisementProperty(private val onChange: () -> Unit) {
    var adBreakInfos: List<AdBreakInfo> = emptyList()
        private set
    /**
     * Computed on every read, in schedule order, so it always matches adBreakInfos index for
     * index.
     */
    val timeline: List<TimelineEvent> get() = adBreakInfos.map { it.timelineEvent }
    /**
     * Break offsets in the same order as timeline.
     */
    val adBreaks: List<Double> get() = adBreakInfos.map { it.adBreakOffset }
    var currentAdBreak: AdBreak? = null
        private set
    var currentAd: Ad? = null
        private set
    var canSkipAd = false
        private set

    fun scheduleAdBreaks(adBreakInfos: List<AdBreakInfo>) {
        // Copies the caller's list, so later changes to a mutable list passed in do not alter the
        // schedule without a notification.
        this.adBreakInfos = adBreakInfos.toList()
        onChange()
    }

    /**
     * A negative position, or one past the break's ads, starts the break with no current ad.
     */
    fun startAd(adBreakOffset: Double, adPosition: Int) {
        // Matches by exact Double equality; an offset not in the schedule leaves both the break
        // and the ad null, and with duplicate offsets the first entry wins.
        val info = adBreakInfos.firstOrNull { it.adBreakOffset == adBreakOffset }
        currentAdBreak = info?.adBreak
        currentAd = info?.ads?.getOrNull(adPosition)
        // Each new ad starts unskippable until allowSkip is called.
        canSkipAd = false
        onChange()
    }

    fun endAd() {
        currentAdBreak = null
        currentAd = null
        canSkipAd = false
        onChange()
    }

    fun allowSkip() {
        // Returns early when skipping is already allowed, so repeated calls cause no extra
        // notifications.
        if (canSkipAd) return
        canSkipAd = true
        onChange()
    }

    fun clear() {
        adBreakInfos = emptyList()
        // The schedule is emptied before endAd notifies, so listeners see the cleared state in one
        // notification.
        endAd()
    }

    data class AdBreakInfo(
        val timelineEvent: TimelineEvent,
        val adBreakOffset: Double,
        val adBreak: AdBreak,
        val ads: List<Ad>,
        val canSkip: Boolean,
    )
}
