/*
 * The engine-neutral half of a player. It keeps listeners by event name, loads a source through
 * thumbnail and server-side ad providers, adjusts seeks through the ad manager, and tears
 * everything down on unload or destroy. Subclasses supply the engine through loadSource,
 * unloadSource, seekTo, play, pause and stop, and report through dispatchEvent, which follows
 * every event with a StateEvent. initializePlayer runs in a fixed order: session, then load, then
 * a seek to the start position, then play.
 */
package com.drabelix.player.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.drabelix.player.base.impl.AdvertisementProperty
import com.drabelix.player.base.impl.ServerAdsManager
import com.drabelix.player.base.impl.ServerAdsManagerProvider
import com.drabelix.player.base.impl.ServerAdsManagerTimeline
import com.drabelix.player.base.impl.ThumbnailPropertyBackstage
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyEmpty
import com.drabelix.player.base.impl.ThumbnailPropertyProvider

/**
 * A player: its events by name, the source it plays and how, and the advertisements and
 * thumbnails of that source. An engine plays the media.
 */
abstract class PlayerBase(val context: Context) : ServerAdsManager.Callback {
    /**
     * A listener added twice under one name hears each event twice, and each remove takes away one
     * entry.
     */
    private val listeners = mutableMapOf<String, MutableList<EventListener>>()

    var autoPlay = false
    var source: Source? = null
    var startPosition = 0.0
    var startPositionType = SeekType.TIMESHIFT
    var continueInBackgroundMode = BackgroundMode.PAUSE

    /**
     * The view that shows the video, or null without one.
     */
    abstract val videoView: View?
    abstract var audioTrack: AudioTrack?
    abstract var textTrack: TextTrack?

    val live: Boolean get() = state.live
    val seekableRange: TimeRange get() = state.seekableRange

    /**
     * Any change to the advertisements makes listeners hear a fresh state.
     */
    override val advertisementProperty = AdvertisementProperty { dispatchEvent(StateEvent(state)) }
    /**
     * Providers are tried in list order; subclasses may add more.
     */
    protected val serverAdsProviders = mutableListOf<ServerAdsManagerProvider>(ServerAdsManagerTimeline.Provider())
    protected val thumbnailProviders = mutableListOf<ThumbnailPropertyProvider>(ThumbnailPropertyBackstage.Provider)
    protected var serverAds: ServerAdsManager? = null
    var thumbnails: ThumbnailPropertyBase = ThumbnailPropertyEmpty
        private set
    private var playbackSession: PlaybackSession? = null

    /**
     * Listeners under "" hear every event; under a name, that event only.
     */
    fun addEventListener(name: String, listener: EventListener) {
        listeners.getOrPut(name) { mutableListOf() } += listener
    }

    fun removeEventListener(name: String, listener: EventListener) {
        // Removes the first matching entry; an unknown name or listener is ignored.
        listeners[name]?.remove(listener)
    }

    /**
     * Sends the event, then a state event, as every event changes the state.
     */
    protected fun dispatchEvent(event: Event) {
        // The ad manager hears time updates, pauses and plays before any listener does.
        when (event) {
            is TimeUpdateEvent -> serverAds?.reportTimeUpdate()
            is PauseEvent -> serverAds?.reportPause()
            is PlayEvent -> serverAds?.reportResume()
        }
        (listeners[Event.makeEventName(event.javaClass)].orEmpty() + listeners[""].orEmpty()).forEach { it.onEvent(event) }
        // A StateEvent is not followed by another, which ends the recursion: a TimeUpdateEvent
        // reaches "timeupdate" listeners, then "state" ones.
        if (event !is StateEvent) {
            dispatchEvent(StateEvent(state))
        }
    }

    /**
     * Loads [source], seeks to [startPosition] and plays when [autoPlay] is set.
     */
    suspend fun initializePlayer() {
        // Without a source, initializing does nothing.
        val source = source ?: return
        // A session is made once, and only when playback may go on in the background.
        if (continueInBackgroundMode != BackgroundMode.PAUSE && playbackSession == null) {
            playbackSession = PlaybackSessionDefault(context, this, PlayerNotificationBuilderDefault(context), PlaybackServiceFactory)
        }
        load(source)
        // The startup flag lets the ad manager treat this first seek differently from a user's.
        seek(startPosition, startPositionType, SeekOptions(startupPosition = true))
        if (autoPlay) {
            play()
        }
    }

    suspend fun load(source: Source) {
        this.source = source
        // The first provider that returns thumbnails wins; with none, the empty property is used.
        thumbnails = thumbnailProviders.firstNotNullOfOrNull { it.build(source) } ?: ThumbnailPropertyEmpty
        // Every provider creates a manager, and the first one able to load the source is kept;
        // with none, serverAds is null.
        val manager = serverAdsProviders.map { it.createServerAds(this) }.firstOrNull { it.canLoad(source) }
        serverAds = manager
        // The manager may return a different source to play; without a manager the source plays as
        // given.
        loadSource(manager?.load(source) ?: source)
    }

    /**
     * Every seek is adjusted by the server-side advertisements before it is made, and updates
     * the time at once, as a media element does.
     */
    override fun seek(time: Double, type: SeekType, options: SeekOptions) {
        // A UTC seek to 1_000_000 with an offset of 999_000 gives position 1_000.
        val position = state.currentTimeOf(time, type)
        val activeSeek = SeekedEvent.Builder(time, type, position)
        // The manager may move the landing point, so currentTime is read again after this call.
        serverAds?.adjustSeek(activeSeek, options)
        // Taken before seekTo so the ad manager learns where the seek came from.
        val from = state.currentTime
        seekTo(activeSeek.currentTime)
        serverAds?.reportSeek(from, activeSeek.currentTime)
        // Each of these two events is followed by a state event, so one seek makes four
        // deliveries.
        dispatchEvent(TimeUpdateEvent())
        dispatchEvent(activeSeek.build())
    }

    override fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    open fun skipAd() {
        serverAds?.skipAd()
    }

    open fun clickAd() {
        serverAds?.clickAd()
    }

    /**
     * The ad manager and thumbnails are released before the engine unloads, and listeners hear
     * "emptied" last.
     */
    fun unload() {
        serverAds?.unload()
        serverAds = null
        thumbnails.release()
        thumbnails = ThumbnailPropertyEmpty
        advertisementProperty.clear()
        source = null
        unloadSource()
        dispatchEvent(EmptiedEvent())
    }

    /**
     * A playback session destroys its player when released, so it is released first.
     */
    open fun destroy() {
        playbackSession?.let {
            // The field is cleared before release, so a destroy() that the session calls back into
            // goes on to unload().
            playbackSession = null
            it.release()
            return
        }
        unload()
    }

    abstract fun play()
    abstract fun pause()
    abstract fun stop()
    protected abstract fun loadSource(source: Source)
    protected abstract fun unloadSource()
    protected abstract fun seekTo(position: Double)
}
