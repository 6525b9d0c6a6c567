/*
 * Describes the media to play and the helpers that read it: source data with builders, MIME
 * parsing, seek and background enums, time ranges, timeline events, posters, thumbnail sprite
 * sheets, and ad and DRM settings. Builders start empty, and build() turns their current values
 * into an immutable Source or part of one. PlayerBase reads the built Source to choose thumbnails
 * and ad managers, and the notification reads its posters and metadata.
 */
package com.drabelix.player.base

import android.util.Size
import org.json.JSONObject
import java.net.URI
import java.util.Date

/**
 * Looks up an enum constant by its name; an unknown or null name gives null.
 */
fun <T : Enum<T>> valueOf(type: Class<T>, name: String?): T? =
    type.enumConstants?.firstOrNull { it.name == name }

/**
 * Reads a string value, giving the fallback when the key is missing or null.
 */
fun JSONObject.getString(name: String, fallback: String?): String? =
    if (has(name) && !isNull(name)) getString(name) else fallback

data class AspectRatio(val width: Int, val height: Int)

/**
 * A UTC seek is shifted by the stream's offset; the other types pass their time through unchanged.
 */
enum class SeekType { TIMESHIFT, CONTENT_TIME, CURRENT_TIME, UTC }

enum class BackgroundMode { PAUSE, CONTINUE }

/**
 * All flags default to false; initializePlayer sets startupPosition for its first seek.
 */
data class SeekOptions(
    val suppressAdvertisements: Boolean = false,
    val advertisementSnapback: Boolean = false,
    val startupPosition: Boolean = false,
)

/**
 * A MIME type such as "video/mp4"; parameters after ';' are dropped.
 */
data class MimeType(val type: String, val subtype: String) {
    override fun toString() = "$type/$subtype"

    companion object {
        fun parse(value: String): MimeType? {
            // "Video/MP4; codecs=avc1" gives video/mp4, while "video", "a/b/c" and "/mp4" give
            // null.
            val parts = value.substringBefore(';').trim().lowercase().split('/')
            return if (parts.size == 2 && parts.all { it.isNotEmpty() }) MimeType(parts[0], parts[1]) else null
        }
    }
}

/**
 * Fixed MIME types for the three subtitle formats.
 */
object SubtitleVtt { val mimeType = MimeType("text", "vtt") }
object SubtitleSrt { val mimeType = MimeType("application", "x-subrip") }
object SubtitleTtml { val mimeType = MimeType("application", "ttml+xml") }

data class TimeRange(val start: Double, val end: Double) {
    /**
     * Empty unless end is greater than start: (5, 5) and (5, 3) are empty, and so is a NaN bound,
     * since the comparison is false.
     */
    val empty: Boolean get() = !(end > start)
    val nonEmpty: Boolean get() = !empty

    companion object {
        /**
         * A zero-length range, so it counts as empty.
         */
        val NOTHING = TimeRange(0.0, 0.0)
    }
}

enum class SourceTimelineEventType { ADVERTISEMENT, CREDITS, INTRO, RECAP }

/**
 * Times are read as current times unless seekType says otherwise.
 */
data class SourceTimelineEvent(
    val type: SourceTimelineEventType,
    val start: Double,
    val end: Double,
    val seekType: SeekType = SeekType.CURRENT_TIME,
    val skipOffset: Double? = null,
    val name: String? = null,
    val clickLink: URI? = null,
)

class SourceMetadata(
    val title: String?,
    val description: String?,
    val programStart: Date?,
    val programEnd: Date?,
    val timeline: List<SourceTimelineEvent>?,
) {
    class Builder {
        var title: String? = null
        var description: String? = null
        var programStart: Date? = null
        var programEnd: Date? = null
        var timeline: List<SourceTimelineEvent>? = null

        fun build() = SourceMetadata(title, description, programStart, programEnd, timeline)
    }
}

/**
 * Width and height default to 0 when not set.
 */
class SourcePoster(val url: URI?, val width: Int, val height: Int) {
    class Builder {
        var url: URI? = null
        var width = 0
        var height = 0

        fun build() = SourcePoster(url, width, height)
    }
}

enum class SourceThumbnailOrientation { HORIZONTAL, VERTICAL, GRID }

/**
 * A sprite sheet of thumbnail tiles, found by time codes or by a fixed interval.
 */
data class SourceThumbnailsBackstage(
    val image: URI?,
    val frame: Size?,
    val orientation: SourceThumbnailOrientation = SourceThumbnailOrientation.HORIZONTAL,
    val gridCols: Int = 1,
    val timeCodes: List<Double> = emptyList(),
    val interval: Double? = null,
)

/**
 * Built with a null URL unless one is set.
 */
class SourceImaAds(val url: URI?) {
    class Builder {
        var url: URI? = null

        fun build() = SourceImaAds(url)
    }
}

data class SourceDrmWidevineComcast(
    val licenseServer: URI?,
    val releasePid: String? = null,
    val account: String? = null,
    val token: String? = null,
)

data class SourceDrmWidevineVualto(
    val licenseServer: URI?,
    val token: String? = null,
    val kid: String? = null,
)

class Source(
    val url: URI?,
    val mimeType: MimeType?,
    val metadata: SourceMetadata?,
    val posters: List<SourcePoster>,
    val timeline: List<SourceTimelineEvent>,
    val textTracks: List<TextTrack>,
    val thumbnails: SourceThumbnailsBackstage?,
    val authorization: String?,
    /** A [SourceDrmWidevineComcast] or a [SourceDrmWidevineVualto]. */
    val drm: Any?,
    val ads: SourceImaAds?,
) {
    class Builder {
        var url: URI? = null
        var mimeType: MimeType? = null
        var metadata: SourceMetadata? = null
        /**
         * A mutable list that callers add to; build() copies it, so later additions do not change
         * a Source already built.
         */
        val posters = mutableListOf<SourcePoster>()
        var timeline: List<SourceTimelineEvent> = emptyList()
        var textTracks: List<TextTrack> = emptyList()
        var thumbnails: SourceThumbnailsBackstage? = null
        var authorization: String? = null
        var drm: Any? = null
        var ads: SourceImaAds? = null

        /**
         * Only the posters are copied; the other lists are passed as given.
         */
        fun build() = Source(url, mimeType, metadata, posters.toList(), timeline, textTracks, thumbnails, authorization, drm, ads)
    }
}
