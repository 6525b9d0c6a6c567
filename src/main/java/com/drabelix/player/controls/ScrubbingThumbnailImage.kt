/*
 * Describes one preview image: the region x, y, width, height in an image given by bytes or url,
 * starting at timeFrom.
 */
package com.drabelix.player.controls

import java.net.URI

data class ScrubbingThumbnailImage(
    val timeFrom: Double,
    val url: URI?,
    val bytes: ByteArray?,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    /**
     * Leaves out timeFrom and height, but equal images still hash the same. For example, x=2,
     * width=160, y=90 contributes 410.
     */
    override fun hashCode() =
        (url?.hashCode() ?: 0) xor
            (bytes?.hashCode() ?: 0) xor
                (x * width + y)

    override fun equals(other: Any?) =
        other is ScrubbingThumbnailImage &&
                timeFrom == other.timeFrom &&
                url == other.url &&
                bytes === other.bytes &&
                x == other.x &&
                y == other.y &&
                width == other.width &&
                height == other.height

    override fun toString() =
        "ScrubbingThumbnailImage(timeFrom=$timeFrom, " +
                "url=$url, " +
                "bytes=${bytes?.contentToString()}, " +
                "x=$x, " +
                "y=$y, " +
                "width=$width, " +
                "height=$height)"
}
