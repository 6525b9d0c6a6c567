/*
 * Thumbnail sources for seek previews. A provider builds one per source; the Empty object answers
 * every position with null. The static implementation answers from a fixed list sorted by start
 * time. getThumbnails always returns one entry per requested position, in the same order, with
 * null where nothing matches.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.Thumbnail
import java.net.URI

/**
 * The thumbnails of one source, by position in milliseconds.
 */
interface ThumbnailPropertyBase {
    suspend fun getImagesToPreload(): Collection<URI>
    suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>
    fun release()
}

fun interface ThumbnailPropertyProvider {
    /**
     * Nullable result; callers must handle a source for which no thumbnail property is built.
     */
    fun build(source: Source): ThumbnailPropertyBase?
}

object ThumbnailPropertyEmpty : ThumbnailPropertyBase {
    override suspend fun getImagesToPreload(): Collection<URI> = emptyList()
    /**
     * One null per position keeps the result the same length as the request.
     */
    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> = arrayOfNulls(positions.size)
    override fun release() {}
}

/**
 * Thumbnails from a list: a position gets the last thumbnail starting at or before it, unless
 * that one ends at or before the position.
 */
class ThumbnailPropertyStatic(thumbnails: List<Thumbnail>) : ThumbnailPropertyBase {
    /**
     * A missing start sorts as 0; sortedBy is stable, so thumbnails with equal starts keep their
     * input order and the later one wins the lookup below.
     */
    private val thumbnails = thumbnails.sortedBy { it.start ?: 0.0 }

    /**
     * Skips thumbnails without a URL and lists a shared image, such as one sprite sheet, only
     * once.
     */
    override suspend fun getImagesToPreload(): Collection<URI> = thumbnails.mapNotNull { it.url }.distinct()

    /**
     * A linear scan per position: with tiles [0, 10000) and [10000, 20000), position 15000 gets
     * the second, and position 25000 gets null because the second ends at 20000.
     */
    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> =
        positions.map { position ->
            thumbnails.lastOrNull { (it.start ?: 0.0) <= position }
                ?.takeUnless { it.end != null && it.end <= position }
        }.toTypedArray()

    override fun release() {}
}
