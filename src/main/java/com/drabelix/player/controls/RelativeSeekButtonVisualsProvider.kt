/*
 * Supplies icons and content descriptions for relative seek buttons: get() answers only backward
 * and forward seek actions and returns null for anything else. Labels and fallback icons come from
 * the styled attributes and can be replaced through setters that notify listeners only on a real
 * change. Icons are built in pairs for one seek amount and cached until the amount changes. Each
 * base icon is resolved through a chain of sources and, if it is not stateful, wrapped so that it
 * draws at half opacity when disabled.
 */
package com.drabelix.player.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat

/**
 * A [PlayerButtonVisualsProvider] for time-based rewind/fast-forward buttons such as the ones
 * often seen next to the play/pause button or standalone. The visuals depend on the amount.
 *
 * Some style attributes like '@attr/replayIcon' are inherited from R.styleable.RelativeSeekButton and can be
 * associated with a component that supports that styleable, or specified explicitly in the style file or in code.
 */
open class RelativeSeekButtonVisualsProvider @JvmOverloads constructor(
        protected val context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : PlayerButtonVisualsRegistry() {

    /**
     * Used as the replay base icon only when neither seekIconProvider nor getBaseIconId yields
     * one; forwardIcon plays the same role for forward.
     */
    var replayIcon: Drawable? = null
        set(value) {
            if (field == value) return
            field = value
            dispatchVisualsChange()
        }

    var replayLabel: CharSequence? = null
        set(value) {
            if (field == value) return
            field = value
            dispatchVisualsChange()
        }

    var forwardIcon: Drawable? = null
        set(value) {
            if (field == value) return
            field = value
            dispatchVisualsChange()
        }

    var forwardLabel: CharSequence? = null
        set(value) {
            if (field == value) return
            field = value
            dispatchVisualsChange()
        }

    /**
     * Checked first in getBaseIcon and takes precedence over the built-in resources and the styled
     * icons.
     */
    var seekIconProvider: RelativeSeekButtonIconProvider? = null
        set(value) {
            if (field == value) return
            field = value
            dispatchVisualsChange()
        }

    init {
        // Assignments go through the setters, so each non-null attribute value dispatches a
        // visuals change during construction.
        context.theme.obtainStyledAttributes(attrs, R.styleable.RelativeSeekButton, defStyleAttr, defStyleRes).apply {
            try {
                replayIcon = getDrawable(R.styleable.RelativeSeekButton_replayIcon)
                forwardIcon = getDrawable(R.styleable.RelativeSeekButton_forwardIcon)
                replayLabel = getText(R.styleable.RelativeSeekButton_replayLabel)
                forwardLabel = getText(R.styleable.RelativeSeekButton_forwardLabel)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Both branches share one cached icon pair, so alternating calls with different amounts
     * rebuild both icons each time.
     */
    override fun get(action: Action, enabled: Boolean): Entry? = when (action) {
        is SeekBackwardAction -> Entry(
                icon = ensureReplayIcon(action.amount),
                contentDescription = replayLabel
        )
        is SeekForwardAction -> Entry(
                icon = ensureForwardIcon(action.amount),
                contentDescription = forwardLabel
        )
        else -> null
    }

    private var effectiveReplayIcon: Drawable? = null
    private var effectiveForwardIcon: Drawable? = null
    private var effectiveIconAmount: Double? = null

    private fun ensureReplayIcon(amount: Double): Drawable? {
        ensureIcons(amount)
        return effectiveReplayIcon
    }

    private fun ensureForwardIcon(amount: Double): Drawable? {
        ensureIcons(amount)
        return effectiveForwardIcon
    }

    private fun ensureIcons(amount: Double) {
        // A null icon in the cache forces a rebuild on every call, since null also means nothing
        // could be resolved.
        if (amount != effectiveIconAmount || effectiveReplayIcon == null || effectiveForwardIcon == null) {
            effectiveIconAmount = amount
            // The replay icon gets the negated amount, so an amount of 10_000.0 is looked up as
            // -10_000.0 and maps to player24i_replay_10, while the forward icon maps to
            // player24i_forward_10.
            effectiveReplayIcon = createIcon(-1, -amount)
            effectiveForwardIcon = createIcon(1, amount)
        }
    }

    protected open fun createIcon(sign: Int, amount: Double): Drawable? {
        val baseIcon: Drawable? = getBaseIcon(sign, amount)

        // if the base icon is not stateful, create a stateful decorator
        if (baseIcon != null && !baseIcon.isStateful) {
            // use transparency to render a disabled version
            val disabledIcon: Drawable = baseIcon.constantState?.newDrawable()?.apply {
                // Mutating first keeps the alpha change off the state shared with baseIcon, so the
                // enabled icon stays fully opaque.
                mutate()
                alpha = 128
            } ?: return baseIcon

            // return a drawable based on the base icon and including the state specific
            // variants
            return StateListDrawable().apply {
                // StateListDrawable uses the first matching entry and the empty state set matches
                // everything, so the disabled entry must be added before it.
                addState(disabledStates, disabledIcon)
                addState(emptyStates, baseIcon)
            }
        } else {
            // otherwise just use the base icon
            return baseIcon
        }

    }

    protected open fun getBaseIcon(sign: Int, amount: Double): Drawable? = seekIconProvider?.getIcon(context, amount)
            ?: getBaseIconId(sign, amount).takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }
            ?: when {
                sign < 0 -> replayIcon
                sign > 0 -> forwardIcon
                else -> null
            }

    /**
     * Only these exact amounts match, so 15_000.0 or -7_500.0 return 0.
     */
    protected open fun getBaseIconId(sign: Int, amount: Double): Int = when (amount) {
        -30_000.0 -> R.drawable.player24i_replay_30
        -10_000.0 -> R.drawable.player24i_replay_10
        -5_000.0 -> R.drawable.player24i_replay_5
        30_000.0 -> R.drawable.player24i_forward_30
        10_000.0 -> R.drawable.player24i_forward_10
        5_000.0 -> R.drawable.player24i_forward_5
        else -> 0
    }

    companion object {
        /**
         * The negated attribute matches any state set that lacks state_enabled.
         */
        protected val disabledStates = intArrayOf(-android.R.attr.state_enabled)
        protected val emptyStates = intArrayOf()
    }
}
