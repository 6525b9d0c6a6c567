/*
 * Drives a timeline view: it turns player state into fractions of the bar's width, and it turns
 * touch and key input into seeks. Player events and changes to the shared seeking context both
 * trigger invalidateState. That method picks a time window, places the seekable band in it, and
 * writes the consumed, thumb, buffered and ad-marker fractions. Each fraction's setter pushes a
 * clamped value to the view only when the value changes. A drag runs DOWN, MOVE, UP: DOWN pauses
 * playback and publishes a seek target in the shared context, MOVE updates the target, and UP
 * performs the seek and resumes playback.
 */
package com.drabelix.player.controls

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerControls
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimelineEvent

class TimelinePresenter(
    private val view: TimelineInternalView
) : PlayerControls {

    override var player: PlayerBase? = null
        set(value) {
            // Detaches the listener from the previous player before replacing it, so events from
            // the old player stop refreshing this presenter. A newly set player triggers an
            // immediate recompute; setting null leaves the view as it was, and playerState then
            // falls back to fallbackPlayerState.
            if (field == value) return
            player?.removeEventListener("", componentListener)
            field = value
            if (value != null) {
                value.addEventListener("", componentListener)
                invalidateState()
            }

        }

    /**
     * Source of wall-clock time, used to place a live program's seekable band. Without it,
     * fallbackCurrentTime is used instead.
     */
    private var timeProvider: TimeProvider? = null
    var fallbackPlayerState: PlayerState? = null
    var fallbackCurrentTime: Long = 0L

    var actionDispatcher: ActionDispatcher? = null

    /**
     * Shared with other controls through the context provider. Swapping containers moves the
     * forever-observer, so only the current container can trigger refreshes.
     */
    private var seekingContextContainer: MutableLiveData<SharedSeekingContext>? = null
        set(value) {
            if (field == value) return
            field?.removeObserver(seekingContextObserver)
            field = value
            value?.observeForever(seekingContextObserver)
        }

    private var isSelected: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            view.isSelected = value
        }
    private var isPressed: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            view.isPressed = value
        }
    /**
     * Set only when the drag itself paused playback, so that playback which was already paused is
     * not resumed when the drag ends.
     */
    private var pausedBySeeking = false
    /**
     * When true, DPAD left/right seek only after the timeline has been selected with center/enter.
     */
    var requireSelection = true

    /**
     * When true, the consumed part of the bar follows the thumb, so it shows the seek target
     * during a seek.
     */
    var synchronizedThumb = true
        set(value) {
            if (field == value) return
            field = value
            invalidateState()
        }

    private var dragging = false

    var contextProvider: PlayerUiContextProvider? = null
        set(value) {
            if (field == value) return
            field = value
            // The new container is read through field, which already holds the new provider at
            // this point.
            seekingContextContainer = field?.getLiveData(SharedSeekingContext::class.java)
            timeProvider = value?.get(TimeProvider::class.java)
        }

    /**
     * With no container or no published value, a default context is returned; setSeekingContext
     * does nothing without a container.
     */
    private fun getSeekingContext(): SharedSeekingContext =
        seekingContextContainer?.value ?: SharedSeekingContext()

    private fun setSeekingContext(value: SharedSeekingContext) {
        seekingContextContainer?.value = value
    }

    /**
     * Last seekableRange seen from the state. Both change checks in invalidateState compare
     * against it before it is updated.
     */
    private var seekableRange = TimeRange.NOTHING
    /**
     * These fraction fields keep the raw, possibly out-of-range values used in later calculations;
     * only the view receives the values clamped to 0..1.
     */
    private var seekableStartFraction: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            view.seekableStartFraction = value.coerceIn(0f, 1f)
        }
    private var seekableEndFraction: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            view.seekableEndFraction = value.coerceIn(0f, 1f)
        }
    private var consumedFraction: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            view.consumedFraction = value.coerceIn(0f, 1f)
        }
    private var thumbFraction: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            view.thumbFraction = value.coerceIn(0f, 1f)
        }
    private var bufferedFractions: List<ClosedRange<Float>> = emptyList()
        set(value) {
            if (field == value) return
            field = value
            view.bufferedFractions = value
        }
    /**
     * Last buffered list seen from the state, kept only for change detection. Null forces a
     * recompute on the next pass.
     */
    private var bufferedRanges: List<TimeRange>? = null
    private var adMarkerFractions: List<ClosedRange<Float>> = emptyList()
        set(value) {
            if (field == value) return
            field = value
            view.adMarkerFractions = value
        }
    private var isAdvertisement: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            view.isAdvertisement = value
        }
    /**
     * Last timeline list seen from the state, kept for change detection in the same way.
     */
    private var timeline: List<TimelineEvent>? = null

    private val componentListener = EventListener {
        invalidateState()
    }

    val playerState: PlayerState?
        get() = player?.state ?: fallbackPlayerState

    /**
     * Returns false when there is no state or the state's seekableRange is empty.
     */
    private fun isSeekable(): Boolean = playerState?.seekableRange?.nonEmpty ?: false

    private val seekingContextObserver = Observer<SharedSeekingContext> {
        // Skipped while dragging because this presenter writes the context itself on every move,
        // and a recompute would then fight the finger for the thumb.
        if (!dragging) invalidateState()
    }

    fun initialize() {
        invalidateState()
    }

    private fun invalidateState() {
        // Without any player state, nothing is recomputed and the view keeps its last values.
        val state = playerState ?: return
        val programStart = state.source?.metadata?.programStart
        val programEnd = state.source?.metadata?.programEnd
        // A value of 0 here disables the program-relative placement below.
        val currentTime = timeProvider?.currentTimeMillis() ?: fallbackCurrentTime

        // Window choice: an ad that is not in-stream gives TimeRange.NOTHING, live playback uses
        // the timeshift range, and anything else spans 0 to the duration.
        val windowRange = if (state.currentAd?.inStreamAdvertisement == false) {
            TimeRange.NOTHING
        } else if (state.live) {
            state.timeshiftRange
        } else {
            TimeRange(0.0, state.duration)
        }
        if (windowRange.end <= windowRange.start) {
            // A non-live ad with a known duration shows only its progress over 0..duration, with
            // no seekable band and the thumb at 0. Any other empty window fills the bar
            // completely.
            if (!state.live && state.duration > 0 && state.currentAd != null) {
                isAdvertisement = true
                seekableStartFraction = 0f
                seekableEndFraction = 0f
                consumedFraction = mapPositionToFraction(
                    state.currentTime,
                    0.0,
                    state.duration,
                    0f,
                    1f
                )
                thumbFraction = 0f
                bufferedFractions = emptyList()
                bufferedRanges = null
                adMarkerFractions = emptyList()
                timeline = null
            } else {
                isAdvertisement = false
                seekableStartFraction = 1f
                seekableEndFraction = 1f
                consumedFraction = 1f
                thumbFraction = 1f
                bufferedFractions = emptyList()
                bufferedRanges = null
                adMarkerFractions = emptyList()
                timeline = null
            }
        } else {
            isAdvertisement = false
            // For live programs the seekable part is placed inside the whole program's span
            if (state.live && programStart != null && programEnd != null && programStart.time < programEnd.time && currentTime != 0L) {
                val seekableDuration = windowRange.end - windowRange.start
                seekableStartFraction =
                    (currentTime - programStart.time - seekableDuration).toFloat() / (programEnd.time - programStart.time)
                seekableEndFraction =
                    (currentTime - programStart.time).toFloat() / (programEnd.time - programStart.time)
            } else {
                seekableStartFraction = 0f
                seekableEndFraction = 1f
            }
            consumedFraction = mapPositionToFraction(
                state.currentTime,
                windowRange.start,
                windowRange.end,
                seekableStartFraction,
                seekableEndFraction
            )
            val seekingContext = getSeekingContext()
            // During a drag the thumb belongs to touch input. Otherwise another control's pending
            // seek target wins, then the player's own seeking time, and the thumb follows playback
            // only when neither applies.
            if (!dragging) {
                if (seekingContext.seeking) {
                    thumbFraction = mapPositionToFraction(
                        seekingContext.target,
                        windowRange.start,
                        windowRange.end,
                        seekableStartFraction,
                        seekableEndFraction
                    )
                } else if (state.seeking) {
                    thumbFraction = mapPositionToFraction(
                        state.seekingTime,
                        windowRange.start,
                        windowRange.end,
                        seekableStartFraction,
                        seekableEndFraction
                    )
                } else {
                    thumbFraction = consumedFraction
                }
            }
            if (synchronizedThumb) {
                consumedFraction = thumbFraction
            }
            // Buffered and ad fractions are rebuilt only when their source list or the seekable
            // range changed. seekableRange is updated at the end, so that both checks still see
            // the old value.
            if (state.bufferedRanges != bufferedRanges || state.seekableRange != seekableRange) {
                bufferedFractions = state.bufferedRanges.map {
                    (mapPositionToFraction(
                        it.start,
                        windowRange.start,
                        windowRange.end,
                        seekableStartFraction,
                        seekableEndFraction
                    ).coerceIn(0f, 1f))..
                            (mapPositionToFraction(
                                it.end,
                                windowRange.start,
                                windowRange.end,
                                seekableStartFraction,
                                seekableEndFraction
                            ).coerceIn(0f, 1f))
                }
                bufferedRanges = state.bufferedRanges
            }
            if (state.timeline != timeline || state.seekableRange != seekableRange) {
                // Only ADVERTISEMENT events become markers. Each marker is clamped so that it
                // stays on the bar.
                adMarkerFractions =
                    state.timeline.filter { it.type == SourceTimelineEventType.ADVERTISEMENT }
                        .map {
                            (mapPositionToFraction(
                                it.start,
                                windowRange.start,
                                windowRange.end,
                                seekableStartFraction,
                                seekableEndFraction
                            ).coerceIn(0f, 1f))..
                                    (mapPositionToFraction(
                                        it.end,
                                        windowRange.start,
                                        windowRange.end,
                                        seekableStartFraction,
                                        seekableEndFraction
                                    ).coerceIn(0f, 1f))
                        }
                timeline = state.timeline
            }
            if (state.seekableRange != seekableRange) {
                seekableRange = state.seekableRange
            }
        }
    }

    /**
     * fractionX is the touch position as a fraction of the bar's width. It is clamped into the
     * seekable band, so the thumb cannot leave it. KeepControlsAction is dispatched for every
     * event, including unhandled actions, which return false.
     */
    fun onTouch(action: Int, fractionX: Float): Boolean {
        actionDispatcher.tryExecute(KeepControlsAction)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Controls are held on screen for the whole drag and released on UP or CANCEL.
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, true))
                thumbFraction = fractionX.coerceIn(seekableStartFraction, seekableEndFraction)
                if (synchronizedThumb) {
                    consumedFraction = thumbFraction
                }
                // The initial preview pauses playback and publishes the target, but does not seek
                // yet.
                seekToFraction(thumbFraction, initial = true, preview = true)
                return true
            }

            MotionEvent.ACTION_UP -> {
                dragging = false
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, false))
                thumbFraction = fractionX.coerceIn(seekableStartFraction, seekableEndFraction)
                if (synchronizedThumb) {
                    consumedFraction = thumbFraction
                }
                // dragging is already false here, so seekToFraction clears the shared context,
                // performs the real seek and resumes playback if the drag paused it.
                seekToFraction(thumbFraction, initial = false, preview = false)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                thumbFraction = fractionX.coerceIn(seekableStartFraction, seekableEndFraction)
                if (synchronizedThumb) {
                    consumedFraction = thumbFraction
                }
                seekToFraction(thumbFraction, preview = true)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag ends without a seek; the shared context is reset and playback
                // resumes if the drag paused it.
                dragging = false
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, false))
                seekToFraction(thumbFraction, preview = true)
                return true
            }
        }
        return false
    }

    /**
     * repeatCount is passed to the seek actions along with SeekTrigger.TIMELINE. Returning false
     * when the timeline is not selected leaves the key unconsumed.
     */
    fun onKeyDown(keyCode: Int, repeatCount: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (isSelected || !requireSelection) {
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, true))
                actionDispatcher.tryExecute(
                    SeekBackwardAction(
                        repeatCount,
                        SeekTrigger.TIMELINE
                    )
                )
                true
            } else false
        }

        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (isSelected || !requireSelection) {
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, true))
                actionDispatcher.tryExecute(
                    SeekForwardAction(
                        repeatCount,
                        SeekTrigger.TIMELINE
                    )
                )
                true
            } else false
        }

        // Only shows the pressed state; the selection toggles on key up.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            if (isSeekable()) {
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, true))
                isPressed = true
                true
            } else false
        }

        else -> false
    }

    /**
     * Left/right releases the forced controls whether or not the key down seeked, and always
     * reports the key as handled.
     */
    fun onKeyUp(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, false))
            true
        }

        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, false))
            true
        }

        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            // Also allowed when the timeline is selected, so that it can be deselected after it
            // stops being seekable. Controls stay forced for as long as the timeline is selected.
            if (isSeekable() || isSelected) {
                isPressed = false
                isSelected = !isSelected
                actionDispatcher.tryExecute(ForceControlsPermanentlyAction(this, isSelected))
                true
            } else false
        }

        else -> false
    }

    /**
     * Converts a bar fraction into a time in the current window. initial starts a seek session, a
     * call during a drag updates its target, and any other call ends the session. preview skips
     * the actual player seek.
     */
    private fun seekToFraction(
        fraction: Float,
        initial: Boolean = false,
        preview: Boolean = false
    ) {
        val player = player ?: return
        val state = playerState ?: return
        val windowRange = if (state.currentAd?.inStreamAdvertisement == false) {
            TimeRange.NOTHING
        } else if (state.live) {
            state.timeshiftRange
        } else {
            TimeRange(0.0, state.duration)
        }
        // No seek happens without a player, state or non-empty window, and in that case the shared
        // context is left unchanged.
        if (windowRange.empty) return
        val position = mapFractionToPosition(
            windowRange.start,
            windowRange.end,
            fraction,
            seekableStartFraction,
            seekableEndFraction
        )
        if (initial) {
            if (!pausedBySeeking && !state.paused) {
                pausedBySeeking = true
                player.pause()
            }
            // start records the playback time when the preview is published, alongside the
            // intended target.
            setSeekingContext(
                getSeekingContext().copy(
                    seeking = true,
                    start = state.currentTime,
                    target = position
                )
            )
        } else if (dragging) {
            setSeekingContext(
                getSeekingContext().copy(
                    seeking = true,
                    start = state.currentTime,
                    target = position
                )
            )
        } else {
            setSeekingContext(SharedSeekingContext())
        }
        if (!preview) {
            player.seek(position)
        }
        // Resumes only once the drag has ended, and only if this presenter paused playback.
        if (!dragging && pausedBySeeking) {
            pausedBySeeking = false
            player.play()
        }
    }

    /**
     * The inverse of mapPositionToFraction. For a band of 0.2..0.6 over a window of 0..100,
     * fraction 0.3 gives (0.3−0.2)/0.4 = 0.25 and then 25. A full 0..1 band or a degenerate band
     * uses the fraction directly. An empty window returns windowEnd.
     */
    private fun mapFractionToPosition(
        windowStart: Double,
        windowEnd: Double,
        fractionPosition: Float,
        fractionStart: Float,
        fractionEnd: Float
    ): Double {
        return if (windowStart >= windowEnd) {
            windowEnd
        } else {
            (windowEnd - windowStart) * (if (fractionStart == 0f && fractionEnd == 1f || fractionStart >= fractionEnd) {
                fractionPosition
            } else {
                (fractionPosition - fractionStart) / (fractionEnd - fractionStart)
            }) + windowStart
        }
    }

    private fun mapPositionToFraction(
        windowPosition: Double,
        windowStart: Double,
        windowEnd: Double,
        fractionStart: Float,
        fractionEnd: Float
    ): Float {
        // An empty window maps every position to the end of the bar.
        val fractionPosition = if (windowStart < windowEnd) {
            (windowPosition - windowStart) / (windowEnd - windowStart)
        } else {
            1.0
        }
        // Scales the window fraction into the band. For a band of 0.2..0.6 over a window of
        // 0..100, position 25 gives 0.25 and then 0.2 + 0.4 × 0.25 = 0.3.
        return (if (fractionStart == 0f && fractionEnd == 1f || fractionStart >= fractionEnd) {
            fractionPosition
        } else {
            fractionStart + (fractionEnd - fractionStart) * fractionPosition
        }).toFloat()
    }
}
