/*
 * The read-only view of a player at one moment, with the enums and types it uses and the
 * conversion of a seek target into a current time. Engines implement PlayerState, and PlayerBase
 * and the notification code read it after every event.
 */
package com.drabelix.player.base

enum class ReadyState { HAVE_NOTHING, HAVE_METADATA, HAVE_CURRENT_DATA, HAVE_FUTURE_DATA, HAVE_ENOUGH_DATA }

enum class NetworkState { NETWORK_EMPTY, NETWORK_IDLE, NETWORK_LOADING, NETWORK_NO_SOURCE }

enum class CastingType { NONE }

/**
 * EMPTY is one shared instance.
 */
class Metrics {
    companion object {
        val EMPTY = Metrics()
    }
}

/**
 * The cause is optional and defaults to none.
 */
class PlayerException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/**
 * What a player shows of itself at one moment. Times are in milliseconds.
 */
interface PlayerState {
    val live: Boolean
    val paused: Boolean
    val fullscreen: Boolean
    val playbackRate: Double
    val volume: Double
    val muted: Boolean
    val readyState: ReadyState
    val networkState: NetworkState
    val duration: Double
    val currentTime: Double
    val seekingTime: Double
    val seekableRange: TimeRange
    val timeshiftRange: TimeRange
    val bufferedRanges: List<TimeRange>
    /**
     * Null when the stream has no UTC mapping; currentTimeOf then treats the offset as 0.
     */
    val utcTimestampOffset: Double?
    val timeline: List<TimelineEvent>
    val adBreaks: List<Double>
    val videoTracks: List<VideoTrack>
    val audioTracks: List<AudioTrack>
    val textTracks: List<TextTrack>
    val selectedVideoTrack: VideoTrack?
    val selectedAudioTrack: AudioTrack?
    val selectedTextTrack: TextTrack?
    val videoTrack: VideoTrack?
    val audioTrack: AudioTrack?
    val textTrack: TextTrack?
    val trackRestrictions: TrackRestrictions
    /**
     * Decides how seeks treat advertisements; SeekingRestrictions.DEFAULT filters unplayed and
     * unskippable ones.
     */
    val seekingRestrictions: SeekingRestrictions
    val source: Source?
    val ended: Boolean
    /**
     * currentTimeOf: a UTC seek to 5_000 with an offset of 2_000 lands at 3_000, and with a null
     * offset at 5_000; other seek types pass the time through unchanged.
     */
    val ready: Boolean
    val stalled: Boolean
    val playing: Boolean
    val buffering: Boolean
    val seeking: Boolean
    val waiting: Boolean
    val videoWidth: Int
    val videoHeight: Int
    val currentAdBreak: AdBreak?
    val currentAd: Ad?
    val canSkipAd: Boolean
    val error: PlayerException?
    val metrics: Metrics
    val castingType: CastingType
    val castingName: String?
}

/**
 * The current time that a seek to [time] of [type] lands on: a UTC time less the stream's offset,
 * any other time as it is.
 */
fun PlayerState.currentTimeOf(time: Double, type: SeekType): Double =
    if (type == SeekType.UTC) time - (utcTimestampOffset ?: 0.0) else time
