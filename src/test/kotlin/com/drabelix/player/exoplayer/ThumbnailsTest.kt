/*
 * Checks the player's thumbnails property for two kinds of source. One is a Backstage sprite
 * sheet, whose tiles are computed from positions, tile size and interval. The other is a WebVTT
 * thumbnails track served locally, whose cues name images by relative URL and region. Each load
 * replaces the property, and unload restores the empty one.
 */
package com.drabelix.player.exoplayer

import android.util.Size
import com.drabelix.player.base.SourceThumbnailOrientation
import com.drabelix.player.base.SourceThumbnailsBackstage
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.base
import com.drabelix.player.base.httpServer
import com.drabelix.player.base.reply
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.impl.ThumbnailPropertyEmpty
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ThumbnailsTest {
    private val player = PlayerExoPlayer(RuntimeEnvironment.getApplication())
    private val sheet = URI("http://127.0.0.1/sheet.jpg")

    /**
     * Reduces each thumbnail to start, end, x and y, keeping null for positions without one.
     */
    private fun tiles(vararg positions: Double) = runBlocking {
        player.thumbnails.getThumbnails(positions).map { it?.let { t -> listOf(t.start, t.end, t.x, t.y) } }
    }

    @Test
    fun spriteSheetGivesTheTileOfEachPosition() = runBlocking {
        player.load(sampleSource {
            // The expected tiles follow from sorting the positions. 55000 ms falls in the tile
            // starting at 50000, sorted index 5, which with 4 columns is column 1, row 1. That
            // gives x 160 and y 90, with the tile ending one interval later at 60000. -5 ms clamps
            // to the first tile.
            thumbnails = SourceThumbnailsBackstage(sheet, Size(160, 90), SourceThumbnailOrientation.GRID, 4, listOf(10_000.0, 0.0, 20_000.0, 30_000.0, 40_000.0, 50_000.0), 10_000.0)
        })
        assertEquals(listOf(sheet), player.thumbnails.getImagesToPreload())
        assertEquals(
            listOf(listOf(10_000.0, 20_000.0, 160, 0), listOf(50_000.0, 60_000.0, 160, 90), listOf(0.0, 10_000.0, 0, 0)),
            tiles(15_000.0, 55_000.0, -5.0)
        )
        // Four columns of 160 px give the sheet's width; its height depends on the rows.
        assertEquals(listOf(640, null), player.thumbnails.getThumbnails(doubleArrayOf(0.0))[0]!!.let { listOf(it.imageWidth, it.imageHeight) })

        player.load(sampleSource { thumbnails = SourceThumbnailsBackstage(sheet, Size(160, 90), interval = 10_000.0) })
        // Without positions, 25000 ms falls in the third 10000 ms tile, index 2, so x is 2 × 160 =
        // 320 on the first row.
        assertEquals(listOf(listOf(20_000.0, 30_000.0, 320, 0)), tiles(25_000.0))

        player.unload()
        assertSame(ThumbnailPropertyEmpty, player.thumbnails)
        player.destroy()
    }

    private fun thumbnailsTrack(url: String) = sampleSource {
        textTracks = listOf(TextTrack.Builder().apply { kind = TrackKind.THUMBNAILS; this.url = URI(url) }.build())
    }

    @Test
    fun webVttTrackGivesEachCuesImage() = runBlocking {
        val vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nsprite.jpg#xywh=0,0,160,90\n\n00:02.000 --> 00:04.000\nimg/sprite.jpg#xywh=160,0,160,90\n"
        val server = httpServer(
            "/thumbs.vtt" to { it.reply(200, vtt.toByteArray(), "text/vtt") },
            "/thumbs.json" to { it.reply(200, "{}".toByteArray(), "application/json") },
        )
        try {
            player.load(thumbnailsTrack("${server.base}/thumbs.vtt"))
            val thumbnails = player.thumbnails.getThumbnails(doubleArrayOf(500.0, 2500.0, 5000.0))
            // Image paths in the cues resolve against the VTT's own URL, and the xywh fragment
            // becomes the tile's region.
            assertEquals(URI("${server.base}/sprite.jpg"), thumbnails[0]!!.url)
            assertEquals(listOf(0, 0, 160, 90), thumbnails[0]!!.let { listOf(it.x, it.y, it.width, it.height) })
            assertEquals(URI("${server.base}/img/sprite.jpg"), thumbnails[1]!!.url)
            assertEquals(listOf(2000.0, 4000.0, 160), thumbnails[1]!!.let { listOf(it.start, it.end, it.x) })
            // 5000 ms lies past the last cue's end, so there is no thumbnail.
            assertNull(thumbnails[2])

            player.load(thumbnailsTrack("${server.base}/thumbs.json"))
            assertNull(player.thumbnails.getThumbnails(doubleArrayOf(500.0))[0])
        } finally {
            server.stop(0)
        }
        player.load(thumbnailsTrack("${server.base}/thumbs.vtt"))
        // The server is stopped by now, so the track cannot be fetched; the test expects an empty
        // preload list rather than a failure.
        assertEquals(emptyList<URI>(), player.thumbnails.getImagesToPreload())
        player.destroy()
    }
}
