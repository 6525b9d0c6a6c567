/*
 * Contracts for the text a player label shows. An extractor names the context classes and events
 * it needs, and the label passes the context values in the same order. The simple base ignores
 * context. The seeking base takes the shared seek and a time provider at fixed positions.
 * DurationFormatter renders milliseconds as clock text.
 */
package com.drabelix.player.controls

import com.drabelix.player.base.PlayerControls
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.TimeProvider

/**
 * Gives the text a [PlayerText] shows for a player state.
 */
interface PlayerTextExtractor {
    val contextSources: List<Class<*>>?
    val watchedEvents: List<Class<*>>?
    fun extractText(playerState: PlayerState, contextValues: List<Any?>): String?
}

/**
 * An extractor that needs nothing but the state.
 */
abstract class PlayerTextExtractorSimple : PlayerTextExtractor {
    /**
     * No context classes, so the label passes an empty list of values.
     */
    override val contextSources: List<Class<*>>? = null
    override val watchedEvents: List<Class<*>>? = null

    abstract fun extractText(playerState: PlayerState): String?

    override fun extractText(playerState: PlayerState, contextValues: List<Any?>) = extractText(playerState)
}

/**
 * An extractor that also sees the shared seek and the time.
 */
abstract class PlayerTextExtractorSeeking : PlayerTextExtractor {
    /**
     * The order fixes the indices below: the seek at 0, the time provider at 1.
     */
    override val contextSources: List<Class<*>>? = listOf(SharedSeekingContext::class.java, TimeProvider::class.java)
    override val watchedEvents: List<Class<*>>? = null

    abstract fun extractText(playerState: PlayerState, seekingContext: SharedSeekingContext?, timeProvider: TimeProvider): String?

    override fun extractText(playerState: PlayerState, contextValues: List<Any?>) = extractText(
        playerState,
        contextValues.getOrNull(0) as? SharedSeekingContext,
        contextValues.getOrNull(1) as? TimeProvider ?: TimeProvider(System::currentTimeMillis),
    )
}

/**
 * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
class DurationFormatter private constructor() {
    fun formatDuration(durationMs: Long): String {
        // Negative input shows as 0:00; partial seconds are dropped, so 65999 ms shows as 1:05.
        val seconds = durationMs.coerceAtLeast(0) / 1000
        val hours = seconds / 3600
        // 3725000 ms is 3725 s, which shows as 1:02:05.
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, seconds / 60 % 60, seconds % 60)
        } else {
            "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    companion object {
        /**
         * The only way to get an instance; hours appear only from one hour on.
         */
        fun withHours() = DurationFormatter()
    }
}

interface PlayerTextPublicView : PlayerControls {
    var playerTextExtractor: PlayerTextExtractor?
}

interface PlayerTextInternalView {
    fun setText(text: String?)
}
