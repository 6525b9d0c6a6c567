/*
 * Decides which action a player button shows and whether it is enabled, by asking the action
 * source to select from the player state and a list of context values. Selection runs again when
 * the player fires a relevant event, when the source or dispatcher reports a change, when one of
 * these inputs is replaced, or when an observed context LiveData changes. Some setters pause
 * invalidation while they swap listeners and then resume, and resuming refreshes only if an
 * invalidation came in meanwhile. Each refresh pushes the result to the view, and onClick runs the
 * selected action through the dispatcher.
 */
package com.drabelix.player.controls

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerState

internal class PlayerActionButtonPresenter(
    private val view: PlayerActionButtonInternalView
) {

    /**
     * One listener object is registered with the player, the action source and the dispatcher, so
     * the same instance can be removed from each.
     */
    private val componentListener = ComponentListener()
    /**
     * An empty list means every player event triggers a new selection.
     */
    private var watchedEvents: List<Class<*>> = emptyList()

    /**
     * Set the currently active [PlayerBase]. May be `null`.
     */
    var player: PlayerBase? = null
        set(value) {
            if (field == value) return
            // Pausing defers the invalidation from the new player until resumeInvalidations; a
            // null player requests none here.
            suspendInvalidations()
            field?.removeEventListener("", componentListener)
            field = value
            value?.let { player ->
                player.addEventListener("", componentListener)
                invalidateState()
            }
            resumeInvalidations()
        }

    var actionSource: PlayerButtonActionSource? = null
        set(value) {
            if (field == value) return
            suspendInvalidations()
            field?.removeInvalidateListener(componentListener)
            field = value

            value?.addInvalidateListener(componentListener)
            // Without a source the filter resets to empty, so every event counts.
            watchedEvents = value?.watchedEvents ?: emptyList()

            // Context LiveData exists only when a provider is attached and the source names at
            // least one key; otherwise null, which removes any old observers.
            contextLiveData = contextProvider?.let { provider ->
                value?.contextSources?.takeIf { it.isNotEmpty() }?.let {
                    it.map { key -> provider.getLiveData(key) }
                }
            }

            invalidateState()
            resumeInvalidations()
        }

    /**
     * Written only by refreshAction.
     */
    var action: Action? = null
        private set
    var actionEnabled: Boolean = false
        private set

    var actionDispatcher: ActionDispatcher? = null
        set(value) {
            if (field == value) return
            field?.removeListener(componentListener)

            field = value
            value?.addListener(componentListener)

            // A dispatcher change triggers a selection right away, with no pausing.
            invalidateState()
        }

    /**
     * The [PlayerState] to be used as a fallback if [player] is `null` or returns a `null`
     * [PlayerBase.state].
     */
    var fallbackPlayerState: PlayerState? = null

    /**
     * Observers are added with observeForever, so this setter must remove them from the old list;
     * assigning null drops them all.
     */
    private var contextLiveData: List<LiveData<*>>? = null
        set(value) {
            if (field == value) return
            suspendInvalidations()

            field?.let {
                for (liveData in it) {
                    liveData.removeObserver(contextObserver)
                }
            }
            field = value
            value?.let {
                for (liveData in it) {
                    liveData.observeForever(contextObserver)
                }
            }

            resumeInvalidations()
        }
    /**
     * A change to any context value selects the action again.
     */
    private val contextObserver = Observer<Any> {
        invalidateState()
    }

    var contextProvider: PlayerUiContextProvider? = null
        set(value) {
            if (field == value) return
            field = value

            // A null provider only drops the observers and does not trigger a new selection.
            if (value != null) {
                suspendInvalidations()

                contextLiveData = actionSource?.contextSources?.takeIf { it.isNotEmpty() }?.let {
                    it.map { key -> value.getLiveData(key) }
                }

                invalidateState()
                resumeInvalidations()
            } else {
                contextLiveData = null
            }
        }

    private var isInvalidated = false
    private var areInvalidationsPaused: Boolean = false

    fun initialize() {
    }

    private fun suspendInvalidations() {
        areInvalidationsPaused = true
    }

    private fun resumeInvalidations() {
        // Refreshes only if something invalidated while paused; nothing happens if nothing did.
        if (areInvalidationsPaused) {
            areInvalidationsPaused = false
            if (isInvalidated) {
                isInvalidated = false
                refreshAction()
            }
        }
    }

    fun invalidateState() {
        if (areInvalidationsPaused) {
            isInvalidated = true

        } else {
            refreshAction()
        }
    }

    fun onEvent(event: Event) {
        // Matching uses the exact event class, so if watchedEvents holds a class X, an event of a
        // subclass of X is not matched.
        if (watchedEvents.isEmpty() || watchedEvents.contains(event.javaClass)) {
            invalidateState()
        }
    }

    fun onActionsChanged() {
        invalidateState()
    }

    fun onClick(): Boolean {
        // Returns false when there is no action or dispatcher or the dispatcher declines it; on
        // success KeepControlsAction is also sent and its result ignored.
        if (actionDispatcher?.tryExecute(action ?: return false) == true) {
            actionDispatcher?.tryExecute(KeepControlsAction)
            return true
        }

        return false
    }

    /**
     * The player's own state wins, and the fallback is used when the player or its state is null.
     */
    private fun getPlayerState(): PlayerState? = player?.state ?: fallbackPlayerState

    private fun refreshAction() {
        val actionSource = actionSource
        val playerState = getPlayerState()

        // Values follow the key order; with no provider, two source keys give [null, null], so
        // selectAction still gets one entry per key.
        val contextValues = contextLiveData?.let { dataList ->
            dataList.map { data ->
                data.value
            }
        } ?: actionSource?.let { source ->
            source.contextSources?.let { keys ->
                keys.map { null }
            }
        } ?: emptyList()

        // Without a source or a state the action becomes null and disabled, which the button shows
        // as hidden.
        val selected = if (actionSource != null && playerState != null) {
            actionSource.selectAction(playerState, contextValues)
        } else {
            null
        }

        action = selected?.first
        actionEnabled = selected?.second ?: false

        view.setAction(action, actionEnabled)
    }

    private inner class ComponentListener : ActionChangedListener, EventListener, ActionListener {

        /**
         * Both change callbacks lead to the same new selection.
         */
        override fun onActionChanged() {
            onActionsChanged()
        }

        override fun onEvent(event: Event) {
            this@PlayerActionButtonPresenter.onEvent(event)
        }

        override fun onActionsChanged() {
            this@PlayerActionButtonPresenter.onActionsChanged()
        }

    }

}
