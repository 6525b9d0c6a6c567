/*
 * Holds what one preview tile shows, an optional image and a time label, and compares by both.
 */
package com.drabelix.player.controls

open class ScrubbingThumbnailContents (
    val image: ScrubbingThumbnailImage?,
    val timeText: String
) {
    /**
     * Hashes only timeText, which equal contents always share.
     */
    override fun hashCode() = timeText.hashCode()

    override fun equals(other: Any?) =
        other is ScrubbingThumbnailContents &&
        image == other.image &&
        timeText == other.timeText

    override fun toString() = "ScrubbingThumbnailContents($image, $timeText)"
}
