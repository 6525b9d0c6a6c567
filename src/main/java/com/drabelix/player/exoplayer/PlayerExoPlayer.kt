/*
 * Runs playback on ExoPlayer 2 behind the PlayerBase API. loadSource builds one media item from a
 * Source, adding DRM and client-side ads when the source asks for them, then prepares the player.
 * ComponentListener turns ExoPlayer callbacks into media-element-style events, and a main-thread
 * timer sends a TimeUpdateEvent every 250 ms while playback runs. State reads almost everything
 * live from the ExoPlayer instance; only the track lists are cached, rebuilt on each tracks
 * change, and diffed to produce add, remove and change events. After destroy releases ExoPlayer,
 * the instance cannot be used again.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import com.drabelix.player.base.AddAudioTrackEvent
import com.drabelix.player.base.AddTextTrackEvent
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.CanPlayEvent
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.ChangeAudioTrackEvent
import com.drabelix.player.base.ChangeTextTrackEvent
import com.drabelix.player.base.DurationChangeEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.LoadStartEvent
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.LoadedMetadataEvent
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.PauseEvent
import com.drabelix.player.base.PlayEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.PlayerFactory
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayingEvent
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.RemoveAudioTrackEvent
import com.drabelix.player.base.RemoveTextTrackEvent
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.SourceDrmWidevineVualto
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.StateEvent
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimeUpdateEvent
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack
import com.drabelix.player.base.impl.AdvertisementProperty
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.text.SubtitleDecoderFactory
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize

/**
 * The library's engine: a [PlayerBase] on ExoPlayer 2. Times are in milliseconds.
 */
class PlayerExoPlayer(context: Context) : PlayerBase(context), AuthorizedDataSourceProvider {
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * Main-looper handler that drives the time-update timer.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val surfaceView = SurfaceView(context)
    /**
     * The container also serves as the ad view group for client-side ads.
     */
    override val videoView = FrameLayout(context).apply { addView(surfaceView) }
    override val state: PlayerState = State()

    /**
     * Limits the one-time load events to the first READY state of each source; loadSource resets
     * it.
     */
    private var loadedData = false
    /**
     * Starts at 0.0, the value State.duration reports while the duration is unknown, so no event
     * fires until a real duration arrives.
     */
    private var lastDuration = 0.0
    private var videoTracks = emptyList<VideoTrack>()
    private var audioTracks = emptyList<AudioTrack>()
    private var textTracks = emptyList<TextTrack>()
    /**
     * Non-null only while a source with client-side ads is loaded; skipAd and clickAd go through
     * it when it is set.
     */
    private var clientAds: ImaClientAdsLoaderAdapter? = null

    /**
     * Re-posts itself after each tick, and every start first removes pending posts, so at most one
     * tick is ever queued.
     */
    private val timeUpdate = object : Runnable {
        override fun run() {
            dispatchEvent(TimeUpdateEvent())
            handler.postDelayed(this, TIME_UPDATE_INTERVAL_MS)
        }
    }

    private val adsListener = object : BaseClientAdsLoader.AdsLoaderListener {
        override fun onAdDetails(sourceAds: SourceImaAds, adBreakInfos: List<AdvertisementProperty.AdBreakInfo>) {
            // Ad details from the loader become scheduled breaks, which State exposes as timeline
            // and adBreaks.
            advertisementProperty.scheduleAdBreaks(adBreakInfos)
        }
    }

    init {
        exoPlayer.setVideoSurfaceView(surfaceView)
        exoPlayer.addListener(ComponentListener())
        thumbnailProviders += ThumbnailPropertySubtitles.Provider(this, SubtitleDecoderFactory.DEFAULT)
    }

    override fun buildDataSourceFactory(authorization: String?): DataSource.Factory =
        DefaultDataSource.Factory(context, buildHttpDataSourceFactory(authorization))

    private fun buildHttpDataSourceFactory(authorization: String?) = DefaultHttpDataSource.Factory().apply {
        authorization?.let { setDefaultRequestProperties(mapOf("Authorization" to it)) }
    }

    override fun loadSource(source: Source) {
        // One HTTP factory serves both media and licence requests, so both carry the source's
        // Authorization header.
        val httpDataSourceFactory = buildHttpDataSourceFactory(source.authorization)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpDataSourceFactory))
        val item = MediaItem.Builder().setUri(source.url?.toUri()).setMimeType(source.mimeType?.toString())

        // Only the two DRM types below get a session manager; any other value, or none, plays
        // without DRM.
        val drmCallback = when (val drm = source.drm) {
            is SourceDrmWidevineComcast -> ComcastDrmCallback(httpDataSourceFactory, ComcastDrmCallback.extractParameters(drm))
            is SourceDrmWidevineVualto -> VualtoDrmCallback(httpDataSourceFactory, VualtoDrmCallback.extractParameters(source.url, drm))
            else -> null
        }
        if (drmCallback != null) {
            val drmSessionManager = DefaultDrmSessionManager.Builder().build(drmCallback)
            // The provider returns this single manager for every item.
            mediaSourceFactory.setDrmSessionManagerProvider { drmSessionManager }
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).build())
        }

        // The ad tag URL, or Uri.EMPTY without one, goes into the item, and the ads object itself
        // serves as the ads id.
        source.ads?.let { ads ->
            // The listener and the loader need each other, so the proxy is pointed at the adapter
            // once both exist.
            val proxy = ImaClientAdsLoaderAdapter.ProxyEventListener()
            val adapter = ImaClientAdsLoaderAdapter(ImaAdsLoader(proxy))
            proxy.adapter = adapter
            adapter.addAdsListener(adsListener)
            // Attached before prepare at the end of loadSource, since an ExoPlayer ads loader
            // needs its player set before the player is prepared.
            adapter.setPlayer(exoPlayer)
            clientAds = adapter
            mediaSourceFactory.setLocalAdInsertionComponents({ adapter }, { videoView })
            item.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(ads.url?.toUri() ?: Uri.EMPTY).setAdsId(ads).build())
        }

        // Cleared before prepare, so the first READY of this source sends the load events.
        loadedData = false
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(item.build()))
        exoPlayer.prepare()
        dispatchEvent(LoadStartEvent())
    }

    /**
     * Stops the timer first so no update fires for cleared media, then releases the ad adapter;
     * skipAd and clickAd fall back to the base class afterwards.
     */
    override fun unloadSource() {
        handler.removeCallbacks(timeUpdate)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        clientAds?.release()
        clientAds = null
    }

    override fun seekTo(position: Double) {
        // Truncates to whole milliseconds: 1500.9 seeks to 1500.
        exoPlayer.seekTo(position.toLong())
    }

    override fun play() {
        // After stop() or an error the player is idle with its items still loaded, so it has to be
        // prepared again; after unloadSource there are no items and this is skipped.
        if (exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.mediaItemCount > 0) {
            exoPlayer.prepare()
        }
        // As with a media element, play at the end plays from the start.
        if (exoPlayer.playbackState == Player.STATE_ENDED) {
            seek(0.0)
        }
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun stop() {
        exoPlayer.pause()
        exoPlayer.stop()
    }

    override fun skipAd() {
        // The adapter call yields Unit when clientAds is set, so the base class runs only when
        // there is no adapter.
        clientAds?.skipAd() ?: super.skipAd()
    }

    override fun clickAd() {
        clientAds?.clickAd() ?: super.clickAd()
    }

    override fun destroy() {
        // The base class is torn down before ExoPlayer is released.
        super.destroy()
        exoPlayer.release()
    }

    /**
     * Read from the cached list; the setter ignores null and leaves the cache as it is until the
     * next tracks change rebuilds it.
     */
    override var audioTrack: AudioTrack?
        get() = audioTracks.firstOrNull { it.selected }
        set(value) {
            value?.let { selectTrack(C.TRACK_TYPE_AUDIO, it.id) }
        }

    override var textTrack: TextTrack?
        get() = textTracks.firstOrNull { it.selected }
        set(value) {
            value?.let { selectTrack(C.TRACK_TYPE_TEXT, it.id) }
        }

    /**
     * Selects the track of the given id; the text track of kind EMPTY turns subtitles off.
     */
    private fun selectTrack(type: Int, id: String) {
        // Re-enables the type first, so picking a subtitle after the off track plays it again.
        val parameters = exoPlayer.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, false)
        if (type == C.TRACK_TYPE_TEXT && id == TEXT_TRACK_OFF_ID) {
            parameters.setTrackTypeDisabled(type, true)
        }
        exoPlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
            for (i in 0 until group.length) {
                if (group.type == type && trackId(group, groupIndex, i) == id) {
                    // setOverrideForType replaces any earlier override of the same type, so only
                    // the last matching track stays selected.
                    parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                }
            }
        }
        exoPlayer.trackSelectionParameters = parameters.build()
    }

    /**
     * Falls back to the position when the format has no id: track 0 of group 2 gets "2:0", which
     * holds only while the group order stays the same.
     */
    private fun trackId(group: Tracks.Group, groupIndex: Int, index: Int) = group.getTrackFormat(index).id ?: "$groupIndex:$index"

    /**
     * Rebuilds all three lists from scratch and dispatches events for what changed against the
     * previous lists.
     */
    private fun updateTracks(tracks: Tracks) {
        val video = mutableListOf<VideoTrack>()
        val audio = mutableListOf<AudioTrack>()
        val text = mutableListOf<TextTrack>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val id = trackId(group, groupIndex, i)
                val selected = group.isTrackSelected(i)
                when (group.type) {
                    C.TRACK_TYPE_VIDEO -> video += VideoTrack(id, format.label, TrackKind.MAIN, format.width, format.height, format.frameRate.toInt(), format.codecs, selected)
                    // The undetermined-language code becomes null.
                    C.TRACK_TYPE_AUDIO -> audio += AudioTrack(id, format.label, format.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }, TrackKind.MAIN, selected)
                    C.TRACK_TYPE_TEXT -> text += TextTrack(id, format.label, format.language, TrackKind.SUBTITLES, null, format.sampleMimeType?.let { MimeType.parse(it) }, selected)
                }
            }
        }
        if (text.isNotEmpty()) {
            // An off entry heads a non-empty subtitle list and is selected when no real track is:
            // two unselected subtitles give [off (selected), a, b].
            text.add(0, TextTrack(TEXT_TRACK_OFF_ID, null, null, TrackKind.EMPTY, null, null, text.none { it.selected }))
        }
        val oldAudio = audioTracks
        val oldText = textTracks
        videoTracks = video
        audioTracks = audio
        textTracks = text
        // The old selection is compared, by equals, with the selection the getter now reads from
        // the new list.
        dispatchTrackEvents(oldAudio.map { it.id }, audio.map { it.id }, oldAudio.firstOrNull { it.selected } != audioTrack, ::AddAudioTrackEvent, ::RemoveAudioTrackEvent, ::ChangeAudioTrackEvent)
        dispatchTrackEvents(oldText.map { it.id }, text.map { it.id }, oldText.firstOrNull { it.selected } != textTrack, ::AddTextTrackEvent, ::RemoveTextTrackEvent, ::ChangeTextTrackEvent)
    }

    /**
     * Events carry no track, so one is sent per id: old [a, b] and new [b, c] give one add and one
     * remove. Subtracting a set drops every copy of a vanished id, while a repeated new id yields
     * one add per copy.
     */
    private fun dispatchTrackEvents(
        oldIds: List<String>,
        newIds: List<String>,
        changed: Boolean,
        add: () -> Event,
        remove: () -> Event,
        change: () -> Event,
    ) {
        (newIds - oldIds.toSet()).forEach { _ -> dispatchEvent(add()) }
        (oldIds - newIds.toSet()).forEach { _ -> dispatchEvent(remove()) }
        if (changed) {
            dispatchEvent(change())
        }
    }

    private inner class ComponentListener : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Reflects the requested state, not actual playback; PlayingEvent comes from
            // onIsPlayingChanged.
            dispatchEvent(if (playWhenReady) PlayEvent() else PauseEvent())
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps a second tick from being queued; the timer runs only while
            // ExoPlayer reports actual playback.
            handler.removeCallbacks(timeUpdate)
            if (isPlaying) {
                dispatchEvent(PlayingEvent())
                handler.postDelayed(timeUpdate, TIME_UPDATE_INTERVAL_MS)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The first READY of a source sends the three load events in place of a StateEvent;
            // every other state change, a later READY included, sends StateEvent.
            if (playbackState == Player.STATE_READY && !loadedData) {
                loadedData = true
                dispatchEvent(LoadedMetadataEvent())
                dispatchEvent(LoadedDataEvent())
                dispatchEvent(CanPlayEvent())
            } else {
                if (playbackState == Player.STATE_ENDED) {
                    // The timer has stopped, so the end position is sent here.
                    dispatchEvent(TimeUpdateEvent())
                    serverAds?.reportEnded()
                }
                dispatchEvent(StateEvent(state))
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // An unknown duration reads as 0.0, so the first known length, such as 4000, sends one
            // DurationChangeEvent.
            val duration = state.duration
            if (duration != lastDuration) {
                lastDuration = duration
                dispatchEvent(DurationChangeEvent())
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            dispatchEvent(ResizeEvent())
        }

        override fun onTracksChanged(tracks: Tracks) {
            updateTracks(tracks)
        }

        override fun onMetadata(metadata: Metadata) {
            // Each entry is reported by its class's simple name and its string form; without
            // server ads nothing is sent.
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                serverAds?.reportTimedMetadata(entry.javaClass.simpleName, entry.toString())
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error itself is read from State.error.
            dispatchEvent(StateEvent(state))
        }
    }

    private inner class State : PlayerState {
        override val live get() = exoPlayer.isCurrentMediaItemLive
        // The ended player counts as paused.
        override val paused get() = !exoPlayer.playWhenReady || ended
        override val fullscreen get() = false
        override val playbackRate get() = exoPlayer.playbackParameters.speed.toDouble()
        override val volume get() = exoPlayer.volume.toDouble()
        /**
         * Any zero volume counts as muted.
         */
        override val muted get() = exoPlayer.volume == 0F
        override val readyState
            get() = when (exoPlayer.playbackState) {
                Player.STATE_READY, Player.STATE_ENDED -> ReadyState.HAVE_ENOUGH_DATA
                // While buffering, a known duration is enough for HAVE_METADATA.
                Player.STATE_BUFFERING -> if (duration > 0) ReadyState.HAVE_METADATA else ReadyState.HAVE_NOTHING
                else -> ReadyState.HAVE_NOTHING
            }
        override val networkState
            get() = when {
                source == null -> NetworkState.NETWORK_EMPTY
                exoPlayer.isLoading -> NetworkState.NETWORK_LOADING
                else -> NetworkState.NETWORK_IDLE
            }
        /**
         * C.TIME_UNSET becomes 0.0, which the seekable range and readyState treat as unknown.
         */
        override val duration get() = exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.toDouble() ?: 0.0
        override val currentTime get() = exoPlayer.currentPosition.toDouble()
        override val seekingTime get() = currentTime
        override val seekableRange
            get() = if (exoPlayer.isCurrentMediaItemSeekable && duration > 0) TimeRange(0.0, duration) else TimeRange.NOTHING
        override val timeshiftRange get() = if (live) seekableRange else TimeRange.NOTHING
        override val bufferedRanges
            get() = exoPlayer.bufferedPosition.toDouble().let { if (it > currentTime) listOf(TimeRange(currentTime, it)) else emptyList() }
        override val utcTimestampOffset: Double?
            get() = exoPlayer.currentTimeline.takeUnless { it.isEmpty }
                ?.getWindow(exoPlayer.currentMediaItemIndex, Timeline.Window())
                ?.windowStartTimeMs?.takeIf { it != C.TIME_UNSET }?.toDouble()
        override val timeline get() = advertisementProperty.timeline
        override val adBreaks get() = advertisementProperty.adBreaks
        override val videoTracks get() = this@PlayerExoPlayer.videoTracks
        override val audioTracks get() = this@PlayerExoPlayer.audioTracks
        override val textTracks get() = this@PlayerExoPlayer.textTracks
        override val selectedVideoTrack get() = videoTracks.firstOrNull { it.selected }
        override val selectedAudioTrack get() = audioTrack
        override val selectedTextTrack get() = textTrack
        override val videoTrack get() = selectedVideoTrack
        override val audioTrack get() = this@PlayerExoPlayer.audioTrack
        override val textTrack get() = this@PlayerExoPlayer.textTrack
        override val trackRestrictions get() = TrackRestrictions.DEFAULT
        override val seekingRestrictions get() = SeekingRestrictions.DEFAULT
        override val source get() = this@PlayerExoPlayer.source
        override val ended get() = exoPlayer.playbackState == Player.STATE_ENDED
        override val ready get() = exoPlayer.playbackState == Player.STATE_READY
        override val stalled get() = exoPlayer.playbackState == Player.STATE_BUFFERING
        override val playing get() = exoPlayer.isPlaying
        override val buffering get() = stalled
        override val seeking get() = false
        override val waiting get() = buffering
        override val videoWidth get() = exoPlayer.videoSize.width
        override val videoHeight get() = exoPlayer.videoSize.height
        override val currentAdBreak get() = advertisementProperty.currentAdBreak
        override val currentAd get() = advertisementProperty.currentAd
        override val canSkipAd get() = advertisementProperty.canSkipAd
        override val error get() = exoPlayer.playerError?.let { PlayerException(it.message, it) }
        override val metrics get() = Metrics.EMPTY
        override val castingType get() = CastingType.NONE
        override val castingName: String? get() = null
    }

    object Factory : PlayerFactory {
        override fun createPlayer(context: Context) = PlayerExoPlayer(context)
    }

    companion object {
        /**
         * 250 ms gives four updates a second.
         */
        const val TIME_UPDATE_INTERVAL_MS = 250L
        /**
         * Id of the synthetic off subtitle track; selectTrack disables text when given it.
         */
        const val TEXT_TRACK_OFF_ID = "off"
    }
}
