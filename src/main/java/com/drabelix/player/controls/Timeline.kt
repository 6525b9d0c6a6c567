/*
 * Draws a seek bar and passes its touches and keys to a TimelinePresenter, which writes positions
 * and flags back through an inner InternalView. Every write to that view repaints the bar, and a
 * thumb move also tells the registered listeners the thumb's new pixel bounds. While attached to a
 * window, the view takes its context provider and action dispatcher from the view tree. It also
 * publishes itself in the provider's live data, so other parts of the UI can find the timeline.
 * All positions pass between view and presenter as fractions of the width, from 0 to 1.
 */
package com.drabelix.player.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.properties.Delegates
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerControls

/**
 * The seek bar: draws what [TimelinePresenter] gives it and hands it touches and keys.
 */
open class Timeline @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ScrubbingThumbnailTimeline, PlayerControls {

    /**
     * Declared before presenter, because the presenter takes this view when it is constructed.
     */
    private val internalView = InternalView()
    private val presenter = TimelinePresenter(internalView)
    private val timelineListeners = mutableListOf<ScrubbingThumbnailTimelineListener>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Thumb radius of 8 dp in pixels; at density 2 it is 16 px.
     */
    private val thumbRadius = 8 * resources.displayMetrics.density

    override var player: PlayerBase?
        get() = presenter.player
        set(value) {
            presenter.player = value
        }

    /**
     * Pixel bounds of the thumb: at width 400 and thumbFraction 0.5 with a 16 px radius, left is
     * 184 and right is 216.
     */
    override val thumbLeft: Int
        get() = (internalView.thumbFraction * width - thumbRadius).toInt()

    override val thumbRight: Int
        get() = (internalView.thumbFraction * width + thumbRadius).toInt()

    init {
        isFocusable = true
        // Runs after every property initializer above, so a callback that initialize sets off can
        // already reach the listener list and thumbRadius.
        presenter.initialize()
    }

    override fun addTimelineListener(listener: ScrubbingThumbnailTimelineListener) {
        timelineListeners += listener
    }

    override fun removeTimelineListener(listener: ScrubbingThumbnailTimelineListener) {
        timelineListeners -= listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val provider = findPlayerUiContextProvider(this)
        presenter.contextProvider = provider
        presenter.actionDispatcher = getActionDispatcher(this)
        // Publishes this timeline under the ScrubbingThumbnailTimeline key, replacing whatever was
        // stored there before.
        provider?.getLiveData(ScrubbingThumbnailTimeline::class.java)?.value = this
    }

    override fun onDetachedFromWindow() {
        presenter.contextProvider?.getLiveData(ScrubbingThumbnailTimeline::class.java)?.let {
            // Clears the entry only while it still holds this view, so a timeline that registered
            // later is left in place.
            if (it.value == this) it.value = null
        }
        presenter.contextProvider = null
        presenter.actionDispatcher = null
        super.onDetachedFromWindow()
    }

    /**
     * The width check keeps a zero-width view from dividing by zero and reports the touch as
     * unhandled; x = 100 on a 400 px view becomes 0.25.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        width > 0 && presenter.onTouch(event.actionMasked, event.x / width)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        presenter.onKeyDown(keyCode, event.repeatCount) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        presenter.onKeyUp(keyCode) || super.onKeyUp(keyCode, event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val view = internalView
        val centerY = height / 2F
        // The bar extends height/6 above and below the centre; at height 48 it runs from y 16 to y
        // 32.
        val barHeight = height / 6F
        fun bar(from: Float, to: Float, color: Int) {
            paint.color = color
            canvas.drawRect(from * width, centerY - barHeight, to * width, centerY + barHeight, paint)
        }
        // Layers are painted back to front: full track, seekable range, buffered ranges, consumed
        // part, ad markers, then the thumb.
        bar(0F, 1F, Color.DKGRAY)
        bar(view.seekableStartFraction, view.seekableEndFraction, Color.GRAY)
        view.bufferedFractions.forEach { bar(it.start, it.endInclusive, Color.LTGRAY) }
        // The consumed part begins at the seekable start, not at zero, and turns yellow while an
        // advertisement plays.
        bar(view.seekableStartFraction, view.consumedFraction, if (view.isAdvertisement) Color.YELLOW else Color.RED)
        // Each marker is at least 2 px wide, so a zero-length ad break still shows; at width 400
        // the minimum end is start + 0.005.
        view.adMarkerFractions.forEach { bar(it.start, maxOf(it.endInclusive, it.start + 2F / width), Color.YELLOW) }
        paint.color = if (isPressed || isSelected) Color.YELLOW else Color.WHITE
        canvas.drawCircle(view.thumbFraction * width, centerY, thumbRadius, paint)
    }

    /**
     * The presenter's only handle on this view; every state it sets is stored here and read back
     * by onDraw.
     */
    private inner class InternalView : TimelineInternalView {
        /**
         * Forwards to the View's own flags, so the thumb colour in onDraw follows what the
         * presenter sets.
         */
        override var isSelected: Boolean
            get() = this@Timeline.isSelected
            set(value) {
                this@Timeline.isSelected = value
            }
        override var isPressed: Boolean
            get() = this@Timeline.isPressed
            set(value) {
                this@Timeline.isPressed = value
            }
        override var seekableStartFraction by redrawing(0F)
        override var seekableEndFraction by redrawing(1F)
        override var consumedFraction by redrawing(0F)
        /**
         * Besides repainting, reports the new pixel bounds; the copy of the list lets a listener
         * remove itself during the callback.
         */
        override var thumbFraction by Delegates.observable(0F) { _, _, _ ->
            invalidate()
            timelineListeners.toList().forEach { it.onThumbMoved(thumbLeft, thumbRight) }
        }
        override var bufferedFractions by redrawing<List<ClosedRange<Float>>>(emptyList())
        override var adMarkerFractions by redrawing<List<ClosedRange<Float>>>(emptyList())
        override var isAdvertisement by redrawing(false)

        /**
         * The observer runs on every assignment, even one that repeats the current value, so each
         * write requests a repaint.
         */
        private fun <T> redrawing(initial: T) = Delegates.observable(initial) { _, _, _ -> invalidate() }
    }
}
