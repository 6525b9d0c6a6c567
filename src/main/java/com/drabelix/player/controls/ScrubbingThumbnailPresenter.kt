/*
 * Shows a preview over the timeline while a control seeks. A thumbnail image and a time text
 * follow the thumb, and the images of the player's thumbnails are preloaded on the view. The
 * presenter listens to the player's loaded data event and watches the shared seeking context. Each
 * layout, thumb move or seek change reruns refresh. Thumbnails are looked up on the IO dispatcher,
 * and the results go back to the main thread through a handler.
 */
package com.drabelix.player.controls

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URI
import java.security.MessageDigest

/**
 * The timeline whose thumb a [ScrubbingThumbnail] follows, in the timeline's own x coordinates.
 */
interface ScrubbingThumbnailTimeline {
    /**
     * Thumb edges in the timeline's x coordinates.
     */
    val thumbLeft: Int
    val thumbRight: Int
    fun addTimelineListener(listener: ScrubbingThumbnailTimelineListener)
    fun removeTimelineListener(listener: ScrubbingThumbnailTimelineListener)
}

fun interface ScrubbingThumbnailTimelineListener {
    fun onThumbMoved(thumbLeft: Int, thumbRight: Int)
}

interface ScrubbingThumbnailInternalView {
    fun preloadImages(urls: List<URI>)
    fun showThumbnail(translationX: Float, contents: ScrubbingThumbnailContents)
    fun hideThumbnail()
}

/**
 * Shows the thumbnail of a seek's target while the shared seeking context says seeking, centred
 * on the timeline's thumb and kept inside the view.
 */
open class ScrubbingThumbnailPresenter(private val view: ScrubbingThumbnailInternalView) {
    /**
     * Results from IO coroutines are posted here, so the view is touched only on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val loadedDataEventName = Event.makeEventName(LoadedDataEvent::class.java)
    private val loadedDataListener = EventListener { preloadImages() }
    private val seekingObserver = Observer<SharedSeekingContext> { refresh() }
    private var width = 0
    private var tileWidth = 0
    /**
     * The smallest Int marks that no thumb position was reported yet, which keeps the preview
     * hidden.
     */
    private var thumbPosition = Integer.MIN_VALUE

    var timeTextExtractor: PlayerTextExtractor? = null
    /**
     * Used for the time text when there is no player.
     */
    var fallbackPlayerState: PlayerState? = null

    var player: PlayerBase? = null
        set(value) {
            if (field == value) return
            // Moves the loaded data listener to the new player, so only its loads trigger
            // preloading.
            field?.removeEventListener(loadedDataEventName, loadedDataListener)
            field = value
            value?.addEventListener(loadedDataEventName, loadedDataListener)
            // Preloads at once as well, for a player whose data is already loaded; a null player
            // does nothing.
            preloadImages()
        }

    var contextProvider: PlayerUiContextProvider? = null
        set(value) {
            if (field == value) return
            // observeForever never removes itself, so the old provider is detached here; the
            // observer stays registered until the provider is set to null.
            field?.getLiveData(SharedSeekingContext::class.java)?.removeObserver(seekingObserver)
            field = value
            value?.getLiveData(SharedSeekingContext::class.java)?.observeForever(seekingObserver)
        }

    /**
     * Height is not used; only the widths affect placement.
     */
    fun onLayout(width: Int, height: Int, tileWidth: Int, tileHeight: Int) {
        this.width = width
        this.tileWidth = tileWidth
        refresh()
    }

    fun onThumbPosition(position: Int) {
        thumbPosition = position
        refresh()
    }

    private fun preloadImages() {
        val thumbnails = player?.thumbnails ?: return
        // Each call starts its own coroutine, which is not cancelled by later calls.
        CoroutineScope(Dispatchers.IO).launch {
            val urls = thumbnails.getImagesToPreload().toList()
            handler.post { view.preloadImages(urls) }
        }
    }

    private fun refresh() {
        val seekingContext = contextProvider?.get(SharedSeekingContext::class.java)
        val state = player?.state ?: fallbackPlayerState
        // Hidden when there is no state, no seek in progress or no thumb position yet.
        if (state == null || seekingContext?.seeking != true || thumbPosition == Integer.MIN_VALUE) {
            view.hideThumbnail()
            return
        }
        val target = seekingContext.target
        // Centres the tile on the thumb and keeps it inside the view: with a width of 1000 and a
        // tile of 160, thumb 50 gives 0 and thumb 990 gives 840; a tile wider than the view sits
        // at 0.
        val translationX = (thumbPosition - tileWidth / 2).coerceIn(0, (width - tileWidth).coerceAtLeast(0)).toFloat()
        val timeText = timeTextExtractor?.let { extractor ->
            extractor.extractText(state, extractor.contextSources?.map { contextProvider?.get(it) } ?: emptyList())
        } ?: DurationFormatter.withHours().formatDuration(target.toLong())
        val thumbnails = player?.thumbnails
        // With no thumbnail source, only the text is shown, synchronously.
        if (thumbnails == null) {
            view.showThumbnail(translationX, ScrubbingThumbnailContents(null, timeText))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Asks for one position, so the first entry is the target's; a null thumbnail still
            // shows the time text without an image.
            val image = thumbnails.getThumbnails(doubleArrayOf(target)).firstOrNull()?.let {
                // A missing start shows the target; missing crop values become 0, which the
                // transformation treats as no crop.
                ScrubbingThumbnailImage(it.start ?: target, it.url, null, it.x ?: 0, it.y ?: 0, it.width ?: 0, it.height ?: 0)
            }
            handler.post {
                // Shown only if the same seek is still being previewed.
                if (contextProvider?.get(SharedSeekingContext::class.java) == seekingContext) {
                    view.showThumbnail(translationX, ScrubbingThumbnailContents(image, timeText))
                }
            }
        }
    }
}

/**
 * Crops the tile at x, y of width and height out of a sprite sheet; no size crops nothing.
 */
data class ScrubbingThumbnailTransformation(val x: Int, val y: Int, val width: Int, val height: Int) : BitmapTransformation() {
    /**
     * Crops from a sprite sheet, ignoring the requested output size.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Without a positive width and height the whole image is used.
        if (width <= 0 || height <= 0) return toTransform
        // Clamps the corner into the bitmap, so createBitmap gets a valid start.
        val left = x.coerceIn(0, toTransform.width - 1)
        val top = y.coerceIn(0, toTransform.height - 1)
        // The size is clamped to fit: in an 800 by 450 image, x 700 with width 160 crops 100 wide.
        return Bitmap.createBitmap(toTransform, left, top, width.coerceAtMost(toTransform.width - left), height.coerceAtMost(toTransform.height - top))
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The data class string includes all four crop values, so different tiles of one sheet are
        // cached separately.
        messageDigest.update(toString().toByteArray())
    }
}
