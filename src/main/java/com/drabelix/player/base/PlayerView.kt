/*
 * A frame that owns the player its factory makes. It puts that player's video view behind
 * everything else, and pauses the player when the window is hidden unless background play is set.
 */
package com.drabelix.player.base

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Shows the video of the player that [playerFactory] makes.
 */
open class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var player: PlayerBase? = null
        private set

    /**
     * Setting a factory makes its player; setting another one or null destroys the old player.
     */
    var playerFactory: PlayerFactory? = null
        set(value) {
            // Setting the same factory again keeps the current player.
            if (field == value) return
            field = value
            player?.let {
                removeView(it.videoView)
                it.destroy()
            }
            player = value?.createPlayer(context)
            // Index 0 puts the video behind any views added later, such as controls.
            player?.videoView?.let { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val player = player ?: return
        // Hiding the window pauses a player in PAUSE mode; with CONTINUE it plays on.
        if (visibility != VISIBLE && player.continueInBackgroundMode == BackgroundMode.PAUSE) {
            player.pause()
        }
    }
}
