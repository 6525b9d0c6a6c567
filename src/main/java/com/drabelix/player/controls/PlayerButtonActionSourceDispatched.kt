package com.drabelix.player.controls

import com.drabelix.player.base.PlayerState

/**
 * Helper base class for implementations of [PlayerButtonActionSource].
 */
abstract class PlayerButtonActionSourceDispatched : PlayerButtonActionSource {

    override val contextSources = listOf(ActionDispatcher::class.java)

    override val watchedEvents = listOf<Class<*>>()

    override fun selectAction(playerState: PlayerState, contextValues: List<Any?>): Pair<Action, Boolean>? {
        // Index 0 matches the single ActionDispatcher entry in contextSources; a missing or
        // other-typed value leaves the dispatcher null, so no action counts as enabled.
        val actionDispatcher = contextValues[0] as? ActionDispatcher
        var matchedAction: Action? = null
        // The first enabled action in list order wins; an empty list yields null.
        for (action in getActions()) {
            matchedAction = action
            if (actionDispatcher != null && actionDispatcher.isEnabled(action)) {
                return Pair(action, true)
            }
        }
        // no enabled action: falls back to the last one, marked as not enabled
        return if (null == matchedAction) null else Pair(matchedAction, false)
    }

    /**
     * Notifies the registered listeners that the selected action may have changed.
     */
    fun dispatchActionChange() {
        for (invalidateListener in invalidateListeners) { invalidateListener.onActionChanged() }
    }

    override fun addInvalidateListener(listener: ActionChangedListener) {
        invalidateListeners.add(listener)
    }

    override fun removeInvalidateListener(listener: ActionChangedListener) {
        invalidateListeners.remove(listener)
    }

    /**
     * Returns the list of [Action]s that this source selects from.
     */
    abstract fun getActions(): List<Action>

    private val invalidateListeners = mutableListOf<ActionChangedListener>()
}
