/*
 * Maps an engine name to its player factory; only "exoplayer" is registered, and any other name
 * gives null.
 */
package com.drabelix.prdplayer

import com.drabelix.player.base.PlayerFactory
import com.drabelix.player.exoplayer.PlayerExoPlayer

/**
 * The engines a [PRDPlayerView] can name.
 */
object PlayerFactoryRegistry {
    private val factories = mapOf<String, PlayerFactory>("exoplayer" to PlayerExoPlayer.Factory)

    fun get(engine: String): PlayerFactory? = factories[engine]
}
