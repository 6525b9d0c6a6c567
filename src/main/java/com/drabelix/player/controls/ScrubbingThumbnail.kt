/*
 * Shows a floating preview tile that follows the thumb of a scrubbing timeline. The view inflates
 * a tile layout, measures itself and the tile, and locates the timeline thumb in its own
 * coordinates, then reports these to a presenter. The presenter calls back through InternalView to
 * show, move, hide or preload thumbnails. The timeline comes either from timelineView or from
 * LiveData supplied by the UI context provider, and timelineView wins. Images are loaded with
 * Glide, and the last image that loaded is shown while the next one loads.
 */
package com.drabelix.player.controls

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerControls

import java.net.URI

/**
 * Simple scrubbing preview thumbnail.
 */
open class ScrubbingThumbnail @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PlayerControls {

    /**
     * A value of 0 means no tile is inflated. The tile is rebuilt only while the view is attached,
     * and clearing lastStartedImage makes the next loadImage start a new request into the new
     * ImageView.
     */
    var thumbnailLayout: Int = 0
        set(value) {
            if (field != value) {
                field = value
                if (isAttachedToWindow) {
                    removeAllViews()
                    tileView = null
                    lastStartedImage = null
                    ensureTileView()
                }
            }
        }

    /**
     * While this is non-null, values from the LiveData source are ignored, because the observer
     * only applies them when this is null.
     */
    var timelineView: ScrubbingThumbnailTimeline? = null
        set(value) {
            field = value
            setTimelineViewInternal(value)
        }

    /**
     * Observed only between attach and detach, and swapped through setTimelineViewSource.
     */
    private var timelineViewSource: LiveData<ScrubbingThumbnailTimeline>? = null
    /**
     * The timeline that is actually listened to, whichever source it came from. Both position
     * calculations read it.
     */
    private var timelineViewInternal: ScrubbingThumbnailTimeline? = null

    /**
     * This runs during the base constructor, so an override of createPresenter must not depend on
     * a subclass's own properties.
     */
    protected val presenter: ScrubbingThumbnailPresenter = createPresenter(InternalView())

    protected var thumbnailImageView: ImageView? = null
    protected var tileView: View? = null
    protected var timeTextView: TextView? = null
    /**
     * Scratch buffer shared by both position calculations, which fill and read it one after the
     * other.
     */
    private val positionInWindow = intArrayOf(0, 0)

    /**
     * Guards against restarting a request for the image already being loaded.
     */
    private var lastStartedImage: ScrubbingThumbnailImage? = null
    /**
     * Set only when a load succeeds and cleared when one fails. It is used as the thumbnail
     * request behind the next load.
     */
    private var lastLoadedImage: ScrubbingThumbnailImage? = null

    override var player: PlayerBase? = null
        set(value) {
            // The presenter is updated only when the player actually changes.
            if (field != value) {
                field = value
                presenter.player = value
            }
        }

    var timeTextExtractor: PlayerTextExtractor?
        get() = presenter.timeTextExtractor
        set(value) {
            presenter.timeTextExtractor = value
        }

    init {
        context.theme.obtainStyledAttributes(
            attrs, R.styleable.ScrubbingThumbnail,
            defStyleAttr, R.style.Widget_Player24i_ScrubbingThumbnail
        ).apply {
            try {
                // This setter runs before attach, so it only stores the id, and onFinishInflate
                // inflates the tile.
                thumbnailLayout = getResourceId(
                    R.styleable.ScrubbingThumbnail_thumbnailLayout,
                    R.layout.player24i_scrubbing_thumbnail
                )

                getString(R.styleable.ScrubbingThumbnail_timeTextExtractor)?.let {
                    // An empty attribute leaves the presenter's extractor unchanged.
                    it.takeUnless { it.isEmpty() }?.let {
                        presenter.timeTextExtractor = PlayerTextExtractorParsing(it)
                    }
                }
            } finally {
                // The TypedArray is recycled even if reading an attribute throws.
                recycle()
            }
        }

        if (isInEditMode) {
            // Gives the layout preview a player state, since no real player exists in edit mode.
            presenter.fallbackPlayerState = EditModePlayer(context, attrs, defStyleAttr)
        }
    }

    private fun setTimelineViewSource(value: LiveData<ScrubbingThumbnailTimeline>?) {

        // Returning early keeps the same observer from being registered twice.
        if (timelineViewSource == value) {
            return
        }

        timelineViewSource?.removeObserver(timelineViewSourceObserver)
        timelineViewSource = value
        // observeForever is not tied to any lifecycle, so onDetachedFromWindow must pass null here
        // to remove it.
        value?.observeForever(timelineViewSourceObserver)
    }

    private val timelineViewSourceObserver = Observer<ScrubbingThumbnailTimeline> {
        if (timelineView == null) {
            setTimelineViewInternal(it)
        }
    }


    /**
     * A timeline change only moves the thumb position and does not re-measure the sizes.
     */
    private val timelineListener: ScrubbingThumbnailTimelineListener =
        ScrubbingThumbnailTimelineListener { _, _ -> recalculateThumb() }

    private fun setTimelineViewInternal(value: ScrubbingThumbnailTimeline?) {

        if (timelineViewInternal == value) {
            return
        }

        timelineViewInternal?.removeTimelineListener(timelineListener)
        timelineViewInternal = value
        value?.addTimelineListener(timelineListener)

        // A new timeline needs a full recalculation so the presenter gets both sizes and the new
        // thumb position.
        recalculateLayout()
    }

    protected open fun createPresenter(view: ScrubbingThumbnailInternalView) =
        ScrubbingThumbnailPresenter(view)

    override fun onFinishInflate() {
        super.onFinishInflate()

        ensureTileView()
    }

    /**
     * Inflates at most once, because a non-null tileView stops it. Child 0 is taken as the tile,
     * and the layout is expected to hold views with ids image and time.
     */
    protected fun ensureTileView() {
        if (thumbnailLayout != 0 && tileView == null) {
            LayoutInflater.from(context).inflate(thumbnailLayout, this, true)
            tileView = if (childCount == 0) null else getChildAt(0)
            thumbnailImageView = tileView?.findViewById(R.id.image)
            timeTextView = tileView?.findViewById(R.id.time)
            if (!isInEditMode) {
                // The tile stays hidden until the presenter shows it, except in the layout
                // preview.
                tileView?.setVisibility(View.GONE)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        ensureTileView()

        // The timeline LiveData can only be requested once the context provider is found.
        presenter.contextProvider = findPlayerUiContextProvider()
        setTimelineViewSource(
            presenter.contextProvider?.getLiveData(ScrubbingThumbnailTimeline::class.java)
        )
    }

    override fun onDetachedFromWindow() {

        presenter.contextProvider = null
        // Removes the forever observer so the LiveData does not keep this view reachable.
        setTimelineViewSource(null)

        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Posted so the calculation runs after the current layout pass. The same Runnable is
        // reused on every layout.
        handler.post(recalculateLayoutRunnable)
    }

    private fun recalculateLayout() {
        val tileActualWidth = width
        val tileActualHeight = height
        val tileViewWidth = tileView?.width ?: 0
        val tileViewHeight = tileView?.height ?: 0

        // Center of the timeline thumb, in this view's coordinates
        val thumbPosition = timelineViewInternal?.let {

            (it as View).getLocationInWindow(positionInWindow)
            val startX = positionInWindow[0]

            getLocationInWindow(positionInWindow)
            // Window-x of the timeline minus window-x of this view, plus the middle of the thumb.
            // For example 100 − 40 + (200 + 220) / 2 = 270. Integer.MIN_VALUE is passed when there
            // is no timeline.
            startX - positionInWindow[0] + (it.thumbLeft + it.thumbRight) / 2

        } ?: Integer.MIN_VALUE

        // Sizes are reported before the thumb position, so the presenter positions the tile
        // against current sizes.
        presenter.onLayout(
            tileActualWidth,
            tileActualHeight,
            tileViewWidth,
            tileViewHeight
        )

        presenter.onThumbPosition(thumbPosition)
    }

    private val recalculateLayoutRunnable = Runnable(this::recalculateLayout)

    private fun recalculateThumb() {

        // Center of the timeline thumb, in this view's coordinates
        val thumbPosition = timelineViewInternal?.let {

            (it as View).getLocationInWindow(positionInWindow)
            val startX = positionInWindow[0]

            getLocationInWindow(positionInWindow)
            // Same conversion as in recalculateLayout. For example 100 − 40 + 210 = 270.
            startX - positionInWindow[0] + (it.thumbLeft + it.thumbRight) / 2

        } ?: Integer.MIN_VALUE

        presenter.onThumbPosition(thumbPosition)
    }

    protected open fun preloadImages(urls: List<URI>) {
        urls.forEach(this::preloadImage)
    }

    protected open fun preloadImage(url: URI) {
        // Warms Glide's cache for each URL as a plain bitmap, without transformation or
        // downsampling.
        Glide.with(this)
            .asBitmap()
            .dontTransform()
            .downsample(DownsampleStrategy.NONE)
            .load("$url")
            .preload(Integer.MIN_VALUE, Integer.MIN_VALUE)
    }

    protected open fun showThumbnail(translationX: Float, contents: ScrubbingThumbnailContents) {
        tileView?.setVisibility(View.VISIBLE)
        // The presenter computes the horizontal offset that places the tile over the thumb.
        tileView?.setTranslationX(translationX)
        applyThumbnailContents(contents)
    }

    protected open fun hideThumbnail() {
        tileView?.setVisibility(View.GONE)
        thumbnailImageView?.setVisibility(View.GONE)
        // Resetting this means showing the same image again after hiding starts a new load.
        lastStartedImage = null
    }

    protected open fun applyThumbnailContents(contents: ScrubbingThumbnailContents) {

        // The text is always replaced. Without an image, the previous image stays in the view.
        timeTextView?.setText(contents.timeText)

        contents.image?.let { image ->

            thumbnailImageView?.let {

                loadImage(image, it)
            }
        }
    }

    protected fun loadImage(image: ScrubbingThumbnailImage, imageView: ImageView) {

        if (lastStartedImage == image) {
            return
        }

        lastStartedImage = image

        imageView.setVisibility(View.VISIBLE)

        val request = createGlideRequest(image, imageView)
        // A fallback exists only after a successful load. Glide shows this thumbnail request until
        // the main request finishes.
        val fallback = lastLoadedImage?.let { createGlideRequest(it, imageView) }

        (if (fallback != null) request.thumbnail(fallback) else request).listener(object :
            RequestListener<Bitmap> {

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                lastLoadedImage = null
                // Returning false lets Glide carry on with its normal handling of the target.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Records the image that loaded so the next load can use it as the fallback.
                lastLoadedImage = image
                return false
            }
        }).into(imageView)
    }

    /**
     * Bytes take priority over the URL. No downsampling is applied, so the bitmap reaches
     * ScrubbingThumbnailTransformation at its source size along with the region values.
     */
    protected open fun createGlideRequest(image: ScrubbingThumbnailImage, imageView: View): RequestBuilder<Bitmap> =
        Glide.with(imageView)
            .asBitmap()
            .load(image.bytes ?: "${image.url}")
            .downsample(DownsampleStrategy.NONE)
            .transform(
                ScrubbingThumbnailTransformation(
                    image.x,
                    image.y,
                    image.width,
                    image.height
                )
            )

    /**
     * Routes presenter callbacks to the open methods so that subclasses can override them.
     */
    private inner class InternalView : ScrubbingThumbnailInternalView {
        override fun preloadImages(urls: List<URI>) = this@ScrubbingThumbnail.preloadImages(urls)

        override fun showThumbnail(translationX: Float, contents: ScrubbingThumbnailContents) =
            this@ScrubbingThumbnail.showThumbnail(translationX, contents)

        override fun hideThumbnail() = this@ScrubbingThumbnail.hideThumbnail()
    }
}
