/*
 * Checks the scrubbing thumbnail against a real player. Dragging on the timeline loads a sprite
 * sheet from a local server and shows the tile for the drag target, centred over the thumb, with
 * its time. Releasing hides the tile and seeks. The test also checks that a new thumbnailLayout
 * replaces the view being shown.
 */
package com.drabelix.player.controls

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.drabelix.player.base.SourceThumbnailsBackstage
import com.drabelix.player.base.base
import com.drabelix.player.base.httpServer
import com.drabelix.player.base.reply
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import com.drabelix.player.exoplayer.PlayerExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScrubbingThumbnailTest {
    /**
     * A 320x90 sprite sheet made of two 160x90 tiles: red on the left, blue on the right.
     */
    private fun sheet(): ByteArray {
        val bitmap = Bitmap.createBitmap(320, 90, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        for (x in 160 until 320) for (y in 0 until 90) bitmap.setPixel(x, y, Color.BLUE)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Unlike waitFor, this also sleeps in real time, giving work off the main thread, such as the
     * HTTP fetch, time to finish. Only the main looper's clock is advanced.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun showsTheTargetsTileWhileDragging() = runBlocking {
        resetDecoders()
        val png = sheet()
        val server = httpServer("/sheet.png" to { it.reply(200, png, "image/png") })
        val activity = Robolectric.setupActivity(Activity::class.java).apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
        val controls = LayoutInflater.from(activity).inflate(R.layout.player24i_controls, null) as PlayerControlsView
        activity.setContentView(controls)
        val timeline = controls.findViewById<Timeline>(R.id.player24i_timeline)!!
        val thumbnail = controls.findViewById<ScrubbingThumbnail>(R.id.player24i_scrubbing_thumbnail)!!
        val player = PlayerExoPlayer(activity)
        try {
            controls.player = player
            player.source = sampleSource {
                // Each time code pairs with a tile in sheet order: 0 ms with the red tile and 2000
                // ms with the blue one.
                thumbnails = SourceThumbnailsBackstage(URI("${server.base}/sheet.png"), Size(160, 90), timeCodes = listOf(0.0, 2000.0))
            }
            player.initializePlayer()
            player.waitFor { player.state.ready }

            val now = SystemClock.uptimeMillis()
            // Touching at 75% of the 4 s clip targets 3000 ms, which is past the 2000 ms time
            // code, so the blue tile is expected.
            timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, timeline.width * 0.75F, 10F, 0))
            val image = thumbnail.findViewById<ImageView>(R.id.image)!!
            // A bitmap 160 wide means a single tile was cut from the 320-wide sheet.
            waitUntil { (image.drawable as? BitmapDrawable)?.bitmap?.width == 160 }
            val tile = thumbnail.getChildAt(0)
            assertEquals(View.VISIBLE, tile.visibility)
            // The tile's centre pixel, at (80, 45), must be blue.
            assertEquals(Color.BLUE, (image.drawable as BitmapDrawable).bitmap.getPixel(80, 45))
            assertEquals("0:03", thumbnail.findViewById<TextView>(R.id.time)!!.text.toString())
            // The tile's centre, translationX plus half its width, must sit within 2 px of the
            // thumb's centre in the controls.
            val thumbCenter = timeline.left + (timeline.thumbLeft + timeline.thumbRight) / 2
            assertEquals(thumbCenter.toFloat(), tile.translationX + tile.width / 2, 2F)

            // Releasing ends the drag: the tile becomes GONE and the player seeks to near 3000 ms.
            timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, timeline.width * 0.75F, 10F, 0))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.GONE, tile.visibility)
            assertTrue(player.state.currentTime >= 2900)

            // Setting a layout resource replaces the shown child with one inflated from that
            // resource.
            thumbnail.thumbnailLayout = android.R.layout.simple_list_item_1
            assertTrue(thumbnail.getChildAt(0) is TextView)
        } finally {
            player.destroy()
            server.stop(0)
        }
    }
}
