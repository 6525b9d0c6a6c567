/*
 * Immutable records for the video, audio and text tracks the player reports, each with a mutable
 * Builder whose defaults fill any field left unset. Builder defaults are an empty id, kind MAIN
 * (SUBTITLES for text tracks), zero sizes and not selected. Audio and text tracks implement Track,
 * so track option generators can treat them alike. Video tracks have no language and stand outside
 * that interface.
 */
package com.drabelix.player.base

import java.net.URI

enum class TrackKind { MAIN, EMPTY, SUBTITLES, THUMBNAILS }

/**
 * What audio and text tracks share, so track options can be built for either.
 */
interface Track {
    val id: String
    val label: String?
    val language: String?
    val kind: TrackKind
}

/**
 * Not a Track, so option generators typed on Track cannot take it.
 */
data class VideoTrack(
    val id: String,
    val label: String?,
    val kind: TrackKind,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val codec: String?,
    val selected: Boolean,
) {
    class Builder {
        var id = ""
        var label: String? = null
        var kind = TrackKind.MAIN
        var width = 0
        var height = 0
        var frameRate = 0
        var codec: String? = null
        var selected = false

        /**
         * Builds from the builder's values at the time of the call, so the same builder can be
         * changed and built again.
         */
        fun build() = VideoTrack(id, label, kind, width, height, frameRate, codec, selected)
    }
}

data class AudioTrack(
    override val id: String,
    override val label: String?,
    override val language: String?,
    override val kind: TrackKind,
    val selected: Boolean,
) : Track {
    class Builder {
        var id = ""
        var label: String? = null
        var language: String? = null
        var kind = TrackKind.MAIN
        var selected = false

        fun build() = AudioTrack(id, label, language, kind, selected)
    }
}

data class TextTrack(
    override val id: String,
    override val label: String?,
    override val language: String?,
    override val kind: TrackKind,
    val url: URI?,
    val mimeType: MimeType?,
    val selected: Boolean,
) : Track {
    class Builder {
        var id = ""
        var label: String? = null
        var language: String? = null
        /**
         * Text tracks default to SUBTITLES rather than MAIN, so a bare built text track counts as
         * an enabled option, not an EMPTY one.
         */
        var kind = TrackKind.SUBTITLES
        var url: URI? = null
        var mimeType: MimeType? = null
        var selected = false

        fun build() = TextTrack(id, label, language, kind, url, mimeType, selected)
    }
}

class TrackRestrictions {
    companion object {
        /**
         * One shared instance for callers that give no restrictions; the class holds no state to
         * differ by.
         */
        val DEFAULT = TrackRestrictions()
    }
}
