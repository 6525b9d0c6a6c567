/*
 * Supplies the icon and label that a play, pause or stop button shows, starting from values in the
 * theme's PlayPauseButton styleable and letting callers replace any of them later. Each property
 * setter ignores a value equal to the current one and otherwise stores it and calls
 * dispatchVisualsChange. get decides by the enabled flag first and the action type second, so one
 * disabled pair serves every action.
 */
package com.drabelix.player.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

open class PlayPauseButtonVisualsProvider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : PlayerButtonVisualsRegistry() {

    var disabledIcon: Drawable? = null
        set(value) {
            // An equal value returns early, so reassigning the same icon dispatches no change.
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var playIcon: Drawable? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var pauseIcon: Drawable? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var stopIcon: Drawable? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var disabledLabel: CharSequence? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var playLabel: CharSequence? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var pauseLabel: CharSequence? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    var stopLabel: CharSequence? = null
        set(value) {
            if (field == value) return

            field = value
            dispatchVisualsChange()
        }

    init {
        // Resolves attributes from the XML attrs, then the default style attribute, then the
        // default style resource.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.PlayPauseButton, defStyleAttr, defStyleRes)

        // These assignments go through the setters, so each non-null value read here also calls
        // dispatchVisualsChange.
        disabledIcon = array.getDrawable(R.styleable.PlayPauseButton_disabledIcon)
        playIcon = array.getDrawable(R.styleable.PlayPauseButton_playIcon)
        pauseIcon = array.getDrawable(R.styleable.PlayPauseButton_pauseIcon)
        stopIcon = array.getDrawable(R.styleable.PlayPauseButton_stopIcon)

        disabledLabel = array.getText(R.styleable.PlayPauseButton_disabledLabel)
        playLabel = array.getText(R.styleable.PlayPauseButton_playLabel)
        pauseLabel = array.getText(R.styleable.PlayPauseButton_pauseLabel)
        stopLabel = array.getText(R.styleable.PlayPauseButton_stopLabel)

        // The array must be recycled only after every read above, since its values are no longer
        // valid afterwards.
        array.recycle()
    }

    override fun get(action: Action, enabled: Boolean): Entry? {
        return when {
            // The disabled check comes first, so get(PauseAction, false) yields
            // Entry(disabledIcon, disabledLabel) rather than the pause pair.
            !enabled -> Entry(disabledIcon, disabledLabel)
            action is PlayAction -> Entry(playIcon, playLabel)
            action is PauseAction -> Entry(pauseIcon, pauseLabel)
            // Any other action type gives null rather than an entry.
            action is StopAction -> Entry(stopIcon, stopLabel)
            else -> null
        }
    }

}
