package com.drabelix.player.controls

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerState

/**
 * Presenter that collects state from a [PlayerBase] and passes the text retrieved by the
 * [PlayerTextExtractor] from the given [PlayerState] to its view.
 */
class PlayerTextPresenter(private val view: PlayerTextInternalView): PlayerTextPublicView {

    override var playerTextExtractor: PlayerTextExtractor? = null
        set(value) {
            if (field == value) return
            field = value
            // Batches the updates below so at most one refresh happens at resume.
            suspendInvalidations()
            watchedEvents = value?.watchedEvents ?: listOf()
            val currentProvider = contextProvider
            val contextSources = value?.contextSources
            // Context LiveData is bound only while a provider exists; otherwise any binding is
            // cleared.
            if (null != currentProvider && null != contextSources && contextSources.isNotEmpty()) {
                setContextLiveData(contextSources.map { clazz -> currentProvider.getLiveData(clazz) })
            } else { setContextLiveData(null) }
            invalidateState()
            resumeInvalidations()
        }

    override var player: PlayerBase? = null
        set(value) {
            if (field == value) return
            suspendInvalidations()

            // detach listener from previous player, if any
            val previousPlayer = field
            // Detached first so the old player's events stop refreshing this text.
            previousPlayer?.removeEventListener("", componentListener)

            // update field
            field = value

            // attach listener to the new player
            value?.addEventListener("", componentListener)
            // The text follows the new player, or the fallback state without one.
            invalidateState()

            resumeInvalidations()
        }

    /**
     * Provider of the [LiveData] for the context sources of the [playerTextExtractor].
     */
    var contextProvider : PlayerUiContextProvider? = null
        set(value) {
            if (field == value) return
            field = value
            if (null != value) {
                suspendInvalidations()
                val playerTextExtractor = playerTextExtractor
                val contextSources = playerTextExtractor?.contextSources
                if (null != contextSources && contextSources.isNotEmpty()) {
                    setContextLiveData(contextSources.map { clazz -> value.getLiveData(clazz) })
                } else {
                    setContextLiveData(null)
                }
                invalidateState()
                resumeInvalidations()
            }
            else {
                // Removing observers without a refresh leaves the current text in place.
                setContextLiveData(null)
            }
        }

    /**
     * Returns the [PlayerState] of the attached [player]. If none is attached, the [fallbackPlayerState]
     * is returned instead. If that's null, you're out of luck.
     */
    private val playerState: PlayerState?
        get() = player?.state ?: fallbackPlayerState

    var fallbackPlayerState: PlayerState? = null

    private fun setContextLiveData(value: List<LiveData<*>>?) {
        // Equal lists keep the existing observers instead of re-subscribing.
        if (this._contextLiveData == value) return
        suspendInvalidations()
        this._contextLiveData?.forEach { it.removeObserver(contextObserver) }
        this._contextLiveData = value
        // observeForever has no lifecycle owner, so these observers last until replaced or cleared
        // here.
        this._contextLiveData?.forEach { it.observeForever(contextObserver) }
        resumeInvalidations()
    }
    private var _contextLiveData: List<LiveData<*>>? = null

    private val componentListener = EventListener(this::onEvent)

    // region invalidation
    private var isInvalidated: Boolean = false

    private var areInvalidationsPaused: Boolean = false

    private fun suspendInvalidations() { areInvalidationsPaused = true }

    private fun resumeInvalidations() {
        // Pauses are not counted: the first resume ends a pause even inside an outer suspend, and
        // the outer resume then returns here.
        if (!areInvalidationsPaused) return
        areInvalidationsPaused = false
        if (isInvalidated) {
            isInvalidated = false
            refreshText()
        }
    }

    private var watchedEvents: List<Class<*>> = listOf()

    fun initialize() {
    }

    fun invalidateState() {
        // While paused only the flag is set; resumeInvalidations does the single refresh.
        if (areInvalidationsPaused) isInvalidated = true
        else refreshText()
    }

    private fun refreshText() {
        val textExtractor = this.playerTextExtractor
        val state = playerState
        // Without bound LiveData, one null per context source keeps indexes aligned, e.g. one
        // source gives [null].
        val contextValues = _contextLiveData?.map { it.value } ?: textExtractor?.contextSources?.map { null } ?: listOf()
        val text: String? = when {
            // A missing extractor or state clears the text.
            null == textExtractor -> null
            null == state -> null
            else -> textExtractor.extractText(state, contextValues)
        }
        view.setText(text)
    }

    private val contextObserver = Observer<Any?> { invalidateState() }

    /**
     * Event listener for the [player]. Invalidates the state on every event if [watchedEvents] is
     * empty, otherwise only on the events of the watched types.
     */
    private fun onEvent(event: Event) {
        // Matches the exact event class, so subclasses of a watched type are ignored.
        if (watchedEvents.isEmpty()) invalidateState()
        else if (watchedEvents.contains(event::class.java)) invalidateState()
    }
}
