/*
 * Maps playback positions to tiles of a single backstage sprite image. A position is matched to a
 * tile through the sorted time codes, one tile per code. When there are no codes, a fixed interval
 * is used instead. buildThumbnail turns the tile index into pixel offsets from the tile size and
 * the column count, which is 1 for vertical, gridCols for grid, and unbounded otherwise, meaning
 * one horizontal row.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceThumbnailOrientation
import com.drabelix.player.base.SourceThumbnailsBackstage
import com.drabelix.player.base.Thumbnail
import java.net.URI
import kotlin.math.floor

class ThumbnailPropertyBackstage(spritesheet: SourceThumbnailsBackstage) : ThumbnailPropertyBase {
    private val imageUrl: URI? = spritesheet.image
    private val tileWidth: Int? = spritesheet.frame?.width
    private val tileHeight: Int? = spritesheet.frame?.height
    /**
     * Int.MAX_VALUE acts as a marker for a single unbounded row and is checked in buildThumbnail.
     */
    private val columns = when (spritesheet.orientation) {
        SourceThumbnailOrientation.VERTICAL -> 1
        SourceThumbnailOrientation.GRID -> spritesheet.gridCols
        else -> Int.MAX_VALUE
    }
    /**
     * Sorting is required for binarySearch, and a tile index is a position in this sorted list.
     */
    private val timeCodes = spritesheet.timeCodes.sorted()
    /**
     * A missing, zero or negative interval becomes infinity, which turns off the interval path and
     * leaves the last code's end open.
     */
    private val interval = spritesheet.interval?.toDouble()?.takeIf { it > 0 } ?: Double.POSITIVE_INFINITY

    override suspend fun getImagesToPreload(): Collection<URI> {
        return listOfNotNull(imageUrl)
    }

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> {
        return positions.map { getThumbnail(it) }.toTypedArray()
    }

    private fun getThumbnail(position: Double): Thumbnail? {
        val index = findTimeCodeIndex(position)

        if (index >= 0) {
            val start = timeCodes[index]
            // Example: with codes [0,10,20] and interval 5, position 25 gives index 2, start 20
            // and end 25.
            val end = timeCodes.getOrNull(index + 1) ?: (start + interval)
            return buildThumbnail(
                start = start,
                end = end.takeUnless { it.isInfinite() || it.isNaN() },
                tileIndex = index,
            )
        }

        // Reached only when timeCodes is empty, because findTimeCodeIndex returns -1 in no other
        // case.
        if (interval > 0 && !interval.isInfinite() && !interval.isNaN()) {
            // Example: with interval 4, position 9.5 gives tile 2, start 8 and end 12.
            val index = floor(position / interval)
            val start = index * interval
            val end = start + interval
            return buildThumbnail(
                start = start,
                end = end,
                tileIndex = index.toInt(),
            )
        }

        return null
    }

    private fun findTimeCodeIndex(position: Double): Int {
        if (timeCodes.isEmpty()) {
            return -1
        } else {
            var index = timeCodes.binarySearch(position)
            // binarySearch returns -(insertionPoint)-1 when the position is not an exact code.
            val i = -index - 1 // calculate insertion point
            if (index < 0) {
                // Example: with codes [0,10,20], 15 gives index 1, -5 clamps to 0 and 25 clamps to
                // 2.
                index = when {
                    i >= timeCodes.size -> timeCodes.size - 1 // insert at end
                    i == 0 -> 0 // insert at beginning
                    else -> -index - 2 // take entry before insertion point
                }
            }
            return index
        }
    }

    private fun buildThumbnail(start: Double?, end: Double?, tileIndex: Int): Thumbnail {
        return Thumbnail.Builder().apply {
            url = imageUrl
            this.start = start
            this.end = end

            width = tileWidth
            height = tileHeight

            if (tileWidth != null) {
                // Example: with 3 columns, a tile width of 160 and tile 4, x is 160 and y is one
                // tile height; the total width is known only for bounded columns.
                x = tileIndex % columns * tileWidth
                if (columns < Int.MAX_VALUE) {
                    imageWidth = columns * tileWidth
                }
            }

            if (tileHeight != null) {
                y = (tileIndex / columns) * tileHeight
                // With unbounded columns every tile sits in row 0, so the image is one tile high.
                if (columns == Int.MAX_VALUE) {
                    imageHeight = tileHeight
                }
            }
        }.build()
    }

    /**
     * Nothing is held that needs releasing.
     */
    override fun release() {
        // no op
    }

    object Provider : ThumbnailPropertyProvider {
        override fun build(source: Source): ThumbnailPropertyBase? {
            // Returns null for any other thumbnail type.
            val spritesheet = source.thumbnails as? SourceThumbnailsBackstage
            return if (spritesheet != null) ThumbnailPropertyBackstage(spritesheet) else null
        }
    }
}
