/*
 * Value types for advertisements, timeline events and thumbnails, plus the rules for seeking past
 * advertisements. TimelineEventPlayed tracks how far an event has been played. SeekingRestrictions
 * combines a filter of played states with which advertisement a forward seek lands on and the
 * startup advertisement choice. Every data type has a mutable Builder that starts from defaults,
 * and build() copies the builder's current values into a new immutable instance, so one builder
 * can produce many.
 */
package com.drabelix.player.base

import java.net.URI

enum class TimelineEventPlayed {
    UNPLAYED, PLAYING_UNSKIPPABLE, PLAYING_SKIPPABLE, PLAYED, SKIPPED;

    companion object {
        /**
         * True when the played state is one of those the filter names.
         */
        fun applyFilter(filter: Set<TimelineEventPlayed>, played: TimelineEventPlayed): Boolean = played in filter
    }
}

/**
 * Which of the advertisements met by a forward seek it lands on: the first, the last or none.
 */
enum class AdvertisementSelection { ALL, LAST, NONE }

enum class StartupAdvertisement { DEFAULT, NONE, PREROLL }

class SeekingRestrictions(
    val advertisementFilter: Set<TimelineEventPlayed>,
    val advertisementSelection: AdvertisementSelection,
    val startupAdvertisements: StartupAdvertisement,
) {
    companion object {
        /**
         * The filter keeps unplayed events and unskippable ones now playing, so
         * applyFilter(DEFAULT.advertisementFilter, PLAYED) is false and the same call with
         * UNPLAYED is true.
         */
        val DEFAULT = SeekingRestrictions(
            setOf(TimelineEventPlayed.UNPLAYED, TimelineEventPlayed.PLAYING_UNSKIPPABLE),
            AdvertisementSelection.LAST,
            StartupAdvertisement.DEFAULT,
        )
    }
}

data class TimelineEvent(
    val type: SourceTimelineEventType,
    val start: Double,
    val end: Double,
    val name: String?,
    val played: TimelineEventPlayed,
) {
    /**
     * Defaults to an unplayed advertisement with a zero-length span at 0.
     */
    class Builder {
        var type = SourceTimelineEventType.ADVERTISEMENT
        var start = 0.0
        var end = 0.0
        var name: String? = null
        var played = TimelineEventPlayed.UNPLAYED

        fun build() = TimelineEvent(type, start, end, name, played)
    }
}

data class AdBreak(val adBreakIndex: Int, val adBreakOffset: Double, val totalAds: Int) {
    /**
     * Starts from index 0, offset 0 and no ads, so a bare build() gives an empty break.
     */
    class Builder {
        var adBreakIndex = 0
        var adBreakOffset = 0.0
        var totalAds = 0

        fun build() = AdBreak(adBreakIndex, adBreakOffset, totalAds)
    }
}

data class Ad(
    val adBreakIndex: Int,
    val adPosition: Int,
    val inStreamAdvertisement: Boolean,
    val canRestart: Boolean,
    val duration: Double,
    val skipOffset: Double?,
    val title: String?,
    val description: String?,
    val clickLink: URI?,
    val embeddedUi: Boolean,
) {
    /**
     * Starts as a zero-length advertisement with no skip offset, link or text, and with canRestart
     * and embeddedUi both false.
     */
    class Builder {
        var adBreakIndex = 0
        var adPosition = 0
        var inStreamAdvertisement = false
        var canRestart = false
        var duration = 0.0
        var skipOffset: Double? = null
        var title: String? = null
        var description: String? = null
        var clickLink: URI? = null
        var embeddedUi = false

        fun build() = Ad(adBreakIndex, adPosition, inStreamAdvertisement, canRestart, duration, skipOffset, title, description, clickLink, embeddedUi)
    }
}

/**
 * One thumbnail: the image, the part of it to show, and the time span it covers.
 */
data class Thumbnail(
    val url: URI?,
    val start: Double?,
    val end: Double?,
    val x: Int?,
    val y: Int?,
    val width: Int?,
    val height: Int?,
    val imageWidth: Int?,
    val imageHeight: Int?,
) {
    /**
     * Set either as properties or through the setX calls; the property setters carry other JVM
     * names so that both forms exist.
     */
    class Builder {
        /**
         * The JVM names keep the property setters apart from the fluent setUrl-style calls below.
         * Both would otherwise be setUrl(URI) and differ only in return type, which is a platform
         * declaration clash. From Java, url(value) sets the property and setUrl(value) returns the
         * builder for chaining.
         */
        @set:JvmName("url") var url: URI? = null
        @set:JvmName("start") var start: Double? = null
        @set:JvmName("end") var end: Double? = null
        @set:JvmName("x") var x: Int? = null
        @set:JvmName("y") var y: Int? = null
        @set:JvmName("width") var width: Int? = null
        @set:JvmName("height") var height: Int? = null
        /**
         * The image size has no fluent setters, so it is set only as properties, through
         * setImageWidth and setImageHeight.
         */
        var imageWidth: Int? = null
        var imageHeight: Int? = null

        fun setUrl(value: URI?) = apply { url = value }
        fun setStart(value: Double?) = apply { start = value }
        fun setEnd(value: Double?) = apply { end = value }
        fun setX(value: Int?) = apply { x = value }
        fun setY(value: Int?) = apply { y = value }
        fun setWidth(value: Int?) = apply { width = value }
        fun setHeight(value: Int?) = apply { height = value }

        /**
         * Unset fields stay null in the built thumbnail.
         */
        fun build() = Thumbnail(url, start, end, x, y, width, height, imageWidth, imageHeight)
    }
}
