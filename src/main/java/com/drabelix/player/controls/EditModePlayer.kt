/*
 * Builds a fixed, read-only PlayerState from a view's XML styled attributes, with no playback
 * behind it. The constructor reads each attribute once and falls back to built-in sample values
 * when one is absent. From those raw values it derives the remaining flags (ready, stalled,
 * playing, buffering, seeking), the chosen tracks and the current ad. The companion object parses
 * the compact string attributes for tracks, timeline events, durations and dates. Order matters:
 * currentTime and duration are read before the attributes whose defaults depend on them, and the
 * timeline is parsed before ad breaks and the current ad.
 */
package com.drabelix.player.controls

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourcePoster
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EditModePlayer : PlayerState {

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        // The TypedArray must be recycled once reading is done, which the finally block below does
        // even if parsing throws.
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.EditModePlayer, defStyleAttr, 0
        )
        val typedValue = TypedValue()
        try {
            live = a.getBoolean(R.styleable.EditModePlayer_player24i_live, false)
            paused = a.getBoolean(R.styleable.EditModePlayer_player24i_paused, false)
            fullscreen = a.getBoolean(R.styleable.EditModePlayer_player24i_fullscreen, true)
            // These are list indexes into the parsed track lists, not track ids; an out-of-range
            // index yields a null selection through getOrNull.
            val selectedVideoTrackId = a.getInteger(R.styleable.EditModePlayer_player24i_videoTrack, 0)
            val selectedAudioTrackId = a.getInteger(R.styleable.EditModePlayer_player24i_audioTrack, 0)
            val selectedTextTrackId = a.getInteger(R.styleable.EditModePlayer_player24i_textTrack, 0)
            playbackRate = a.getFloat(R.styleable.EditModePlayer_player24i_playbackRate, 1.0F).toDouble()
            volume = a.getFloat(R.styleable.EditModePlayer_player24i_volume, 1.0F).toDouble()
            muted = a.getBoolean(R.styleable.EditModePlayer_player24i_muted, false)
            readyState = a.getEnum(R.styleable.EditModePlayer_player24i_readyState, ReadyState.HAVE_ENOUGH_DATA)
            networkState = a.getEnum(R.styleable.EditModePlayer_player24i_networkState, NetworkState.NETWORK_IDLE)
            // Times are integer milliseconds. The default duration is buildDurationMs(0, 23, 14) =
            // 1000 * (14 + 60 * 23) = 1,394,000 ms, and the default currentTime of 0:10:58 is
            // 658,000 ms.
            duration = a.getInteger(R.styleable.EditModePlayer_player24i_duration, buildDurationMs(0, 23, 14).toInt()).toDouble()
            currentTime = a.getInteger(R.styleable.EditModePlayer_player24i_currentTime, buildDurationMs(0, 10, 58).toInt()).toDouble()
            // Defaulting to currentTime keeps seeking false unless a distinct seekingTime is
            // given.
            seekingTime = a.getInteger(R.styleable.EditModePlayer_player24i_seekingTime, currentTime.toInt()).toDouble()
            val seekableStart = a.getInteger(R.styleable.EditModePlayer_player24i_seekableStart, 0).toDouble()
            val seekableEnd = a.getInteger(R.styleable.EditModePlayer_player24i_seekableEnd, duration.toInt()).toDouble()
            seekableRange = TimeRange(seekableStart, seekableEnd)
            // A live state exposes the seekable window as its timeshift range; otherwise there is
            // none.
            timeshiftRange = if(live) seekableRange else TimeRange.NOTHING
            val bufferedStart = a.getInteger(R.styleable.EditModePlayer_player24i_bufferedStart, currentTime.toInt()).toDouble()
            // By default the buffer ends midway between currentTime and duration, e.g. (658,000 +
            // 1,394,000) / 2 = 1,026,000 ms. If start is not below end, the list is left empty.
            val bufferedEnd = a.getInteger(R.styleable.EditModePlayer_player24i_bufferedEnd, (currentTime.toInt() + duration.toInt()) / 2).toDouble()
            bufferedRanges = if (bufferedStart < bufferedEnd) listOf(TimeRange(bufferedStart, bufferedEnd)) else listOf()
            // A string value is parsed as a program date and becomes epoch milliseconds; a float
            // or decimal integer is taken as the number itself. Any other type, or no attribute,
            // gives null.
            utcTimestampOffset = a.getValue(R.styleable.EditModePlayer_player24i_realTimeOffset, typedValue).let { isSet -> if (isSet) {
                when (typedValue.type) {
                    TypedValue.TYPE_STRING -> typedValue.string?.let { parseProgramDate(it.toString())?.time?.toDouble() }
                    TypedValue.TYPE_FLOAT -> typedValue.float.toDouble()
                    TypedValue.TYPE_INT_DEC -> typedValue.data.toDouble()
                    else -> null // type not supported
                }
            } else null }
            timeline = parseTimeline(a.getString(R.styleable.EditModePlayer_player24i_timeline), currentTime, duration)
            // The filter keeps timeline order, so the ad break positions and the index search
            // below count advertisements in the same order.
            val advertisements = timeline.filter { it.type == SourceTimelineEventType.ADVERTISEMENT }
            adBreaks = advertisements.map { it.start }
            val sourceUrl = a.getString(R.styleable.EditModePlayer_player24i_sourceUrl) ?: "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4"
            videoTracks = parseVideoTracks(a.getString(R.styleable.EditModePlayer_player24i_videoTracks))
            audioTracks = parseAudioTracks(a.getString(R.styleable.EditModePlayer_player24i_audioTracks))
            textTracks = parseTextTracks(a.getString(R.styleable.EditModePlayer_player24i_textTracks))
            // The selected and the active track of each kind come from the same index, so they
            // always match here.
            selectedVideoTrack = videoTracks.getOrNull(selectedVideoTrackId)
            selectedAudioTrack = audioTracks.getOrNull(selectedAudioTrackId)
            selectedTextTrack = textTracks.getOrNull(selectedTextTrackId)
            videoTrack = videoTracks.getOrNull(selectedVideoTrackId)
            audioTrack = audioTracks.getOrNull(selectedAudioTrackId)
            textTrack = textTracks.getOrNull(selectedTextTrackId)
            trackRestrictions = TrackRestrictions.DEFAULT
            seekingRestrictions = SeekingRestrictions.DEFAULT
            val programTitle = a.getString(R.styleable.EditModePlayer_player24i_programTitle) ?: "Tears of Steel"
            val programDescription = a.getString(R.styleable.EditModePlayer_player24i_programDescription) ?: "DASH, with external subtitles"
            val programStart = parseProgramDate(a.getString(R.styleable.EditModePlayer_player24i_programStart))
            val programEnd = parseProgramDate(a.getString(R.styleable.EditModePlayer_player24i_programEnd))
            // An empty URL string gives no source at all, which also turns buffering off below.
            source = if (sourceUrl.isEmpty()) null else Source.Builder().apply {
                url = URI(sourceUrl)
                // Matches an extension anywhere in the URL, not only as its suffix; when several
                // match, the first branch listed wins.
                mimeType = when {
                    sourceUrl.contains(".mp4") -> MimeType.parse("video/mp4")
                    sourceUrl.contains(".m3u8") -> MimeType.parse("application/x-mpegurl")
                    sourceUrl.contains(".mpd") -> MimeType.parse("application/dash+xml")
                    sourceUrl.contains(".ism") -> MimeType.parse("application/vnd.ms-sstr+xml")
                    else -> null
                }
                metadata = SourceMetadata.Builder().apply {
                    title = programTitle
                    description = programDescription
                    this.programStart = programStart
                    this.programEnd = programEnd
                }.build()
                posters.add(SourcePoster.Builder().apply {
                    url = URI("android.resource://com.drabelix.player.controls/drawable/player24i_sample_poster")
                    width = 160
                    height = 90
                }.build())
            }.build()
            // Exact equality, so ended is true only when currentTime is precisely the duration.
            ended = currentTime == duration
            ready = readyState in listOf(ReadyState.HAVE_ENOUGH_DATA, ReadyState.HAVE_CURRENT_DATA, ReadyState.HAVE_FUTURE_DATA)
            stalled = readyState in listOf(ReadyState.HAVE_NOTHING, ReadyState.HAVE_METADATA)
            playing = !paused && ready && !stalled
            // Uses the raw buffered bounds even when bufferedRanges was left empty. With the
            // defaults, 658,000 lies inside [658,000, 1,026,000], so buffering is false.
            buffering = (source != null) && !(bufferedStart <= currentTime && currentTime <= bufferedEnd)
            seeking = seekingTime != currentTime
            waiting = buffering || seeking
            videoWidth = selectedVideoTrack?.width ?: 0
            videoHeight = selectedVideoTrack?.height ?: 0
            // Looks for the first advertisement that contains currentTime, with both ends
            // inclusive. The index counts advertisements only, as the ad breaks do.
            val adBreakIndex = advertisements.indexOfFirst { it.start <= currentTime && currentTime <= it.end }
            if (adBreakIndex < 0) {
                currentAdBreak = null
                currentAd = null
                canSkipAd = false
            } else {
                val timelineEvent = advertisements[adBreakIndex]
                // Only an ad in the second half of a skippable event can be skipped, per
                // resolveTimelinePlayed.
                canSkipAd = timelineEvent.played == TimelineEventPlayed.PLAYING_SKIPPABLE
                currentAdBreak = AdBreak.Builder().apply {
                    this.adBreakIndex = adBreakIndex
                    this.adBreakOffset = timelineEvent.start
                    // Each timeline advertisement becomes its own break holding exactly one ad.
                    this.totalAds = 1
                }.build()
                currentAd = Ad.Builder().apply {
                    this.adBreakIndex = adBreakIndex
                    this.adPosition = 1
                    this.title = "Advertisment ${adBreakIndex + 1}"
                    if (timelineEvent.start < timelineEvent.end) {
                        this.inStreamAdvertisement = true
                        this.duration = timelineEvent.end - timelineEvent.start
                        // Ads up to 10 s get no skip point. Ads up to 30 s become skippable 5 s
                        // after their start, and longer ones 15 s after. For example, a 20,000 ms
                        // ad starting at 100,000 gets 105,000.
                        this.skipOffset = if (this.duration <= 10 * 1000) null else if (this.duration <= 30 * 1000) timelineEvent.start + 5 * 1000 else timelineEvent.start + 15 * 1000
                    } else { // Timeline event without duration. Lets make something up
                        // A zero-length event is treated as a non-in-stream ad with a 10-second
                        // duration and no skip point.
                        this.inStreamAdvertisement = false
                        this.duration = 10 * 1000.0
                        this.skipOffset = null
                    }
                }.build()
            }
            // Error, metrics and casting are fixed values; no attribute controls them.
            error = null
            metrics = Metrics.EMPTY
            castingType = CastingType.NONE
            castingName = null
        } finally {
            a.recycle()
        }
    }

    /**
     * Every property is assigned exactly once in the constructor, so the state never changes after
     * construction.
     */
    override val live: Boolean
    override val paused: Boolean
    override val fullscreen: Boolean
    override val playbackRate: Double
    override val volume: Double
    override val muted: Boolean
    override val readyState: ReadyState
    override val networkState: NetworkState
    override val duration: Double
    override val currentTime: Double
    override val seekingTime: Double
    override val seekableRange: TimeRange
    override val timeshiftRange: TimeRange
    override val bufferedRanges: List<TimeRange>
    override val utcTimestampOffset: Double?
    override val timeline: List<TimelineEvent>
    override val adBreaks: List<Double>
    override val videoTracks: List<VideoTrack>
    override val audioTracks: List<AudioTrack>
    override val textTracks: List<TextTrack>
    override val selectedVideoTrack: VideoTrack?
    override val selectedAudioTrack: AudioTrack?
    override val selectedTextTrack: TextTrack?
    override val videoTrack: VideoTrack?
    override val audioTrack: AudioTrack?
    override val textTrack: TextTrack?
    override val trackRestrictions: TrackRestrictions
    override val seekingRestrictions: SeekingRestrictions
    override val source: Source?
    override val ended: Boolean
    override val ready: Boolean
    override val stalled: Boolean
    override val playing: Boolean
    override val buffering: Boolean
    override val seeking: Boolean
    override val waiting: Boolean
    override val videoWidth: Int
    override val videoHeight: Int
    override val currentAdBreak: AdBreak?
    override val currentAd: Ad?
    override val canSkipAd: Boolean
    override val error: PlayerException?
    override val metrics: Metrics
    override val castingType: CastingType
    override val castingName: String?

    inline fun <reified T : Enum<T>> TypedArray.getEnum(index: Int, defaultValue: T) : T {
        val typedValue: TypedValue = TypedValue()
        // A string value selects the constant with that exact name. A float is truncated and, like
        // an integer, matched by ordinal. No match falls back to defaultValue, while an
        // unsupported value type throws.
        return if (!this.getValue(index, typedValue)) defaultValue else {
            val enumConstants = T::class.java.enumConstants ?: throw IllegalStateException("Not an enum")
            when (typedValue.type) {
                TypedValue.TYPE_STRING -> typedValue.string?.toString().let { n -> enumConstants.firstOrNull { v -> v.name == n } }
                TypedValue.TYPE_FLOAT -> typedValue.float.toInt().let { o -> enumConstants.firstOrNull { v -> v.ordinal == o } }
                TypedValue.TYPE_INT_DEC, TypedValue.TYPE_INT_HEX -> typedValue.data.let { o -> enumConstants.firstOrNull { v -> v.ordinal == o } }
                else -> throw IllegalStateException("Unknown data type ${typedValue.type}")
            } ?: defaultValue
        }
    }

    fun TypedArray.getDuration(index: Int, defaultValue: Long) : Long {
        val typedValue: TypedValue = TypedValue()
        // A string goes through parseDuration, falling back to defaultValue when that yields null;
        // a float is truncated and integers are taken as they are. An absent attribute gives
        // defaultValue.
        return if (!this.getValue(index, typedValue)) defaultValue else {
            when (typedValue.type) {
                TypedValue.TYPE_STRING -> parseDuration(typedValue.string?.toString()) ?: defaultValue
                TypedValue.TYPE_FLOAT -> typedValue.float.toLong()
                TypedValue.TYPE_INT_DEC -> typedValue.data.toLong()
                TypedValue.TYPE_INT_HEX -> typedValue.data.toLong()
                else -> throw IllegalStateException("Unknown data type ${typedValue.type}")
            }
        }
    }

    companion object {
        /**
         * Accepts "start" or "start-end type", where each time is one to three colon-separated
         * numbers. Group 1 is the start, group 6 the end and group 11 the type; an end always
         * comes with a type, for example "1:00-1:30 S".
         */
        private val timelineRegex = Regex("^(([0-9]+:)?([0-9]+:)?([0-9]+))(-(([0-9]+:)?([0-9]+:)?([0-9]+))( (.*)))?\$")

        /**
         * With no attribute, the tracks are 720p and 480p. Height comes from the text before the
         * trailing "p", and width uses integer division: 720 / 9 * 16 = 1280, but 480 / 9 * 16 =
         * 53 * 16 = 848.
         */
        private fun parseVideoTracks(str: String?) : List<VideoTrack> = (str?.split(',') ?: listOf()).let { l -> if (l.isEmpty()) listOf("720p", "480p") else l }.map { s ->
            VideoTrack.Builder().apply {
                id = s
                label = s
                kind = TrackKind.MAIN
                height = s.removeSuffix("p").toInt()
                width = this.height / 9 * 16
                frameRate = 25
                codec = "avc1"
            }.build()
        }

        private fun parseAudioTracks(str: String?) : List<AudioTrack> = (str?.split(',') ?: listOf()).let { l -> if (l.isEmpty()) listOf("en") else l }.map { s ->
            AudioTrack.Builder().apply {
                id = s
                // The label is the language code's display name in English, e.g. "en" becomes
                // "English".
                label = Locale(s).getDisplayName(Locale("en"))
                language = s
                kind = TrackKind.MAIN
            }.build()
        }

        /**
         * "-" stands for a disabled subtitle entry. It is first in the default list, so the
         * default index 0 selects no subtitles.
         */
        private fun parseTextTracks(str: String?) : List<TextTrack> = (str?.split(',') ?: listOf()).let { l -> if (l.isEmpty()) listOf("-", "en") else l }.map { s ->
            TextTrack.Builder().apply {
                id = s
                if (s == "-") {
                    label = "Disabled"
                    language = null
                    kind = TrackKind.EMPTY
                } else {
                    label = Locale(s).getDisplayName(Locale("en"))
                    language = s
                    kind = TrackKind.SUBTITLES
                }
            }.build()
        }

        private fun parseProgramDate(str: String?) : Date? {
            // The pattern has no zone, so the text is read in the formatter's default time zone;
            // text that does not fit the pattern makes parse throw.
            return if (str.isNullOrEmpty()) null else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(str)
        }

        /**
         * A given string is split on commas, and entries that fail to parse are dropped. Without
         * one, a positive duration yields three ads at fixed fractions of it, the middle one
         * skippable. For 1,394,000 ms these span 0–139,400, 659,362–738,820 and
         * 1,087,320–1,143,080.
         */
        private fun parseTimeline(str: String?, currentTime: Double, duration: Double) : List<TimelineEvent> =
            (str?.split(',') ?: listOf()).let { l -> // Events provided
                if (l.isNotEmpty()) l.mapNotNull { s -> parseTimelineEvent(s, currentTime) }
                else if (duration > 0)
                    listOf(Pair(0.0, 0.1), Pair(0.473, 0.530), Pair(0.78, 0.820))
                        .mapIndexed { index, t ->
                            TimelineEvent.Builder().apply {
                                type = SourceTimelineEventType.ADVERTISEMENT
                                start = t.first * duration
                                end = t.second * duration
                                name = if (index == 1) "Skippable" else "Advertisement"
                                played = resolveTimelinePlayed(start, end, currentTime, index == 1)
                            }.build()
                        }
                else listOf<TimelineEvent>()
            }

        private fun parseTimelineEvent(str: String?, currentTime: Double) : TimelineEvent? {
            if (str == null) return null
            val timelineGroups = timelineRegex.matchEntire(str) ?: return null
            // A missing end group comes back as an empty string, which parseDuration turns into
            // null, so end then falls back to start.
            val startSeconds = parseDuration(timelineGroups.groupValues[1])
            val endSeconds = parseDuration(timelineGroups.groupValues[6])
            val type = timelineGroups.groupValues[11]
            return TimelineEvent.Builder().apply {
                // Because apply is inline, this return leaves parseTimelineEvent itself, so the
                // entry is dropped instead of built.
                if (startSeconds == null) return null
                start = startSeconds.toDouble()
                end = endSeconds?.toDouble() ?: start
                // A type outside these names, including the empty type of a start-only entry, sets
                // neither type nor name.
                when (type) {
                    "Ad", "Advertisement", "Unplayed", "A", "U" -> { // alias for unplayed
                        this.type = SourceTimelineEventType.ADVERTISEMENT
                        name = "Advertisement"
                        played = resolveTimelinePlayed(start, end, currentTime, false)
                    }
                    "Skipped", "Skippable", "S" -> { // alias for skipped
                        this.type = SourceTimelineEventType.ADVERTISEMENT
                        name = "Skippable"
                        played = resolveTimelinePlayed(start, end, currentTime, true)
                    }
                    "Credits", "C" -> {
                        this.type = SourceTimelineEventType.CREDITS
                        name = "Credits"
                    }
                    "Intro", "I" -> {
                        this.type = SourceTimelineEventType.INTRO
                        name = "Intro"
                    }
                    "Recap", "R" -> {
                        this.type = SourceTimelineEventType.RECAP
                        name = "Recap"
                    }
                }
            }.build()
        }

        private fun parseDuration(str: String?) : Long? {
            // One field is used unchanged as milliseconds, two are minutes:seconds and three are
            // hours:minutes:seconds. A field that is not a number makes toInt throw.
            return if (str.isNullOrEmpty()) null else str.split(':').map { v -> v.toInt() }.let { l ->
                when {
                    l.size == 1 -> l[0].toLong()
                    l.size == 2 -> buildDurationMs(0, l[0], l[1])
                    l.size == 3 -> buildDurationMs(l[0], l[1], l[2])
                    else -> null
                }
            }
        }

        /**
         * Example: (0, 10, 58) gives 1000 * (58 + 60 * 10) = 658,000 ms.
         */
        private fun buildDurationMs(hours: Int, minutes: Int, seconds: Int) : Long = 1000L * (seconds + 60 * (minutes + 60 * hours))

        /**
         * The first half of an event always plays unskippable, and only its second half honours
         * the skippable flag. For an event from 0 to 139,400, a currentTime below 69,700 is
         * unskippable, and one at 139,400 or later counts as played or skipped.
         */
        private fun resolveTimelinePlayed(start: Double, end: Double, currentTime: Double, skippable: Boolean) : TimelineEventPlayed =
            when {
                currentTime < start -> TimelineEventPlayed.UNPLAYED
                currentTime < (start + end) / 2.0 -> TimelineEventPlayed.PLAYING_UNSKIPPABLE
                currentTime < end -> if (skippable) TimelineEventPlayed.PLAYING_SKIPPABLE else TimelineEventPlayed.PLAYING_UNSKIPPABLE
                else -> if (skippable) TimelineEventPlayed.SKIPPED else TimelineEventPlayed.PLAYED
            }
    }
}
