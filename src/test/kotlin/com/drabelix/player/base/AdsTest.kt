/*
 * Robolectric tests of ad handling on PlayerExoPlayer and on a fake player that records seeks.
 * They cover forced snapback to an unplayed ad, holding back backward seeks inside an ad, clicking
 * and skipping, and resuming to a seek target after an ad. They also check that IMA ad details
 * reach the player state. JUnit builds a new test instance per method, so each test gets its own
 * player and destroys it at the end.
 */
package com.drabelix.player.base

import android.content.Intent
import com.drabelix.player.controls.EditModePlayer
import com.drabelix.player.exoplayer.ImaClientAdsLoaderAdapter
import com.drabelix.player.exoplayer.PlayerExoPlayer
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val player = PlayerExoPlayer(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = resetDecoders()

    /**
     * An advertisement event from start to end in milliseconds, titled "Ad", whose click URI the
     * click test expects to see opened.
     */
    private fun ad(start: Double, end: Double, skipOffset: Double? = null) = SourceTimelineEvent(
        SourceTimelineEventType.ADVERTISEMENT, start, end, SeekType.CURRENT_TIME, skipOffset, "Ad", URI("https://ads.example/click")
    )

    /**
     * Every test waits here until the player is ready before seeking or playing.
     */
    private suspend fun start(vararg ads: SourceTimelineEvent) {
        player.source = sampleSource { timeline = ads.toList() }
        player.initializePlayer()
        player.waitFor { player.state.ready }
    }

    @Test
    fun forcedAdSnapsBackOnceItIsPlayed() = runBlocking {
        start(ad(2000.0, 3000.0))
        assertEquals(listOf(2000.0), player.state.adBreaks)

        // A seek past the unplayed ad at 2000 lands on the ad start; once the ad has played,
        // playback goes on to the 3500 target.
        player.seek(3500.0)
        assertEquals(2000.0, player.state.currentTime, 1.0)
        player.play()
        player.waitFor { player.state.currentAd != null && player.state.currentTime >= 2500 }
        assertEquals("Ad", player.state.currentAd?.title)
        assertEquals(TimelineEventPlayed.PLAYING_UNSKIPPABLE, player.state.timeline[0].played)
        assertFalse(player.state.canSkipAd)

        player.waitFor { player.state.timeline[0].played == TimelineEventPlayed.PLAYED }
        assertTrue(player.state.currentTime >= 3500)
        assertNull(player.state.currentAd)
        player.destroy()
    }

    @Test
    fun holdsBackwardSeeksAndSkipsAndClicksASkippableAd() = runBlocking {
        start(ad(1000.0, 3000.0, skipOffset = 1200.0))
        player.play()
        player.waitFor { player.state.canSkipAd }
        assertEquals(TimelineEventPlayed.PLAYING_SKIPPABLE, player.state.timeline[0].played)

        val before = player.state.currentTime
        // A backward seek inside a playing ad leaves the position where it was.
        player.seek(1050.0)
        assertEquals(before, player.state.currentTime, 1.0)

        player.clickAd()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://ads.example/click", opened.dataString)

        player.skipAd()
        // Skipping jumps to the ad's end at 3000.
        assertEquals(3000.0, player.state.currentTime, 1.0)
        player.waitFor { player.state.timeline[0].played == TimelineEventPlayed.SKIPPED }
        player.destroy()
    }

    @Test
    fun skippingAnAdThatASeekWasSentToGoesOnToTheSeeksTarget() = runBlocking {
        // A start position past the ad lands on the ad first; skipping then goes on to 3500, and
        // the seeked event reports TIMESHIFT.
        player.startPosition = 3500.0
        start(ad(1000.0, 3000.0, skipOffset = 1200.0))
        assertEquals(1000.0, player.state.currentTime, 1.0)
        var seeked: SeekedEvent? = null
        player.addEventListener(Event.makeEventName(SeekedEvent::class.java)) { seeked = it as SeekedEvent }
        player.play()
        player.waitFor { player.state.canSkipAd }
        player.skipAd()
        assertEquals(3500.0, player.state.currentTime, 1.0)
        assertEquals(SeekType.TIMESHIFT, seeked!!.type)
        player.destroy()
    }

    @Test
    fun onlyTheStartupSnapbackPassesAdsBy() = runBlocking {
        // A player whose restrictions land every seek on the first ad it passes.
        var time = 0.0
        val fake = FakePlayer(object : PlayerState by EditModePlayer(RuntimeEnvironment.getApplication()) {
            override val currentTime get() = time
            override val seeking = false
            override val readyState = ReadyState.HAVE_ENOUGH_DATA
            override val seekingRestrictions = SeekingRestrictions(SeekingRestrictions.DEFAULT.advertisementFilter, AdvertisementSelection.ALL, StartupAdvertisement.DEFAULT)
        })
        // Moves the fake clock and sends the update that the player uses to notice progress.
        fun at(position: Double) { time = position; fake.send(TimeUpdateEvent()) }
        fake.startPosition = 2500.0
        fake.source = sampleSource { timeline = listOf(ad(1000.0, 2000.0), ad(3000.0, 4000.0), ad(5000.0, 6000.0)) }
        fake.initializePlayer()
        at(1000.0)
        at(2000.0)
        at(2500.0)
        fake.seek(5500.0)
        at(3000.0)
        at(4000.0)
        // The recorded calls show the start position of 2500 snapping back to the ad at 1000 and
        // resuming at 2500 after it. The seek to 5500 lands on the ad at 3000, and the seek that
        // continues after that ad lands on the ad at 5000 rather than at 5500.
        assertEquals(listOf("seek 1000.0", "seek 2500.0", "seek 3000.0", "seek 5000.0"), fake.calls)
    }

    @Test
    fun sourceWithoutAdsSeeksFreely() = runBlocking {
        start()
        player.seek(3000.0)
        assertEquals(3000.0, player.state.currentTime, 1.0)
        assertTrue(player.state.timeline.isEmpty())
        player.destroy()
    }

    /**
     * A dynamic proxy that answers each method name from the pairs, gives 0 for hashCode and null
     * for anything else.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fake(type: Class<T>, vararg answers: Pair<String, Any?>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        answers.toMap().getOrElse(method.name) { if (method.name == "hashCode") 0 else null }
    } as T

    @Test
    fun imaAdsReachTheStateAndContentPlaysOn() = runBlocking {
        // The sample content plays to its end at about 4000 ms after a single ad break at 0.
        player.source = sampleSource { ads = SourceImaAds.Builder().apply { url = URI("https://ads.example/tag.xml") }.build() }
        player.autoPlay = true
        player.initializePlayer()
        player.waitFor { player.state.ended }
        assertEquals(listOf(0.0), player.state.adBreaks)
        assertEquals(4000.0, player.state.currentTime, 100.0)

        // Reaches the private field by reflection, so renaming clientAds breaks this test.
        val adapter = PlayerExoPlayer::class.java.getDeclaredField("clientAds").apply { isAccessible = true }.get(player) as ImaClientAdsLoaderAdapter
        val podInfo = fake(AdPodInfo::class.java, "getTimeOffset" to 0.0, "getAdPosition" to 1)
        val ad = fake(
            Ad::class.java, "getAdPodInfo" to podInfo, "isLinear" to true, "getTitle" to "Spot", "getDuration" to 15.0,
            "isSkippable" to true, "getSkipTimeOffset" to 5.0,
        )
        adapter.onAdEvent(fake(AdEvent::class.java, "getType" to AdEvent.AdEventType.LOADED, "getAd" to ad))
        val reported = player.advertisementProperty.adBreakInfos[0].ads[0]
        // Ad duration and skip offset given in seconds are stored in milliseconds: 15 becomes
        // 15000 and 5 becomes 5000.
        assertEquals(listOf<Any?>("Spot", 15_000.0, 5_000.0), listOf(reported.title, reported.duration, reported.skipOffset))
        player.destroy()
    }
}
