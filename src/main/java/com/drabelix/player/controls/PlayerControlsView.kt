/*
 * A container for the player controls that shares a per-class map of LiveData with them. It hands
 * its player to every PlayerControls in its subtree, including views added later. It shows the
 * controls on a touch or key and hides them after a delay. ActionDispatcher is published through
 * that map. Buttons run actions through it on the player, and its holds stop the hide timer until
 * released.
 */
package com.drabelix.player.controls

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerControls
import com.drabelix.player.base.TimeProvider

/**
 * What the controls inside a container share: one LiveData per context class.
 */
interface PlayerUiContextProvider {
    /**
     * Creates the LiveData on first request, so publishers and readers share one instance
     * whichever asks first.
     */
    fun <T> getLiveData(type: Class<T>): MutableLiveData<T>

    /**
     * Null while nothing has been set for the class.
     */
    fun <T> get(type: Class<T>): T? = getLiveData(type).value
}

/**
 * The nearest [PlayerUiContextProvider] among the view and its parents.
 */
fun findPlayerUiContextProvider(view: View): PlayerUiContextProvider? {
    // Starts with the view itself, so a container finds itself.
    var current: Any? = view
    while (current != null) {
        if (current is PlayerUiContextProvider) return current
        // Climbing stops at a parent that is not a View, such as the root of the hierarchy.
        current = (current as? View)?.parent
    }
    return null
}

/**
 * Both functions would compile to the same static method taking a View, so this one needs a
 * different JVM name.
 */
@JvmName("findPlayerUiContextProviderOf")
fun View.findPlayerUiContextProvider(): PlayerUiContextProvider? = findPlayerUiContextProvider(this)

/**
 * A seek being prepared by one control and previewed by others.
 */
data class SharedSeekingContext(val seeking: Boolean = false, val start: Double = 0.0, val target: Double = 0.0)

/**
 * Holds the player controls: hands them the player, shares their context and hides them after
 * [HIDE_DELAY_MS] unless an action, a touch or a key keeps them.
 */
open class PlayerControlsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PlayerUiContextProvider, PlayerControls {

    private val liveData = mutableMapOf<Class<*>, MutableLiveData<*>>()
    // One dispatcher per container, published to the controls in init.
    val actionDispatcher = ActionDispatcher(this)

    // The initial true is set without running the setter, so children start with their own
    // visibility.
    var controlsVisible = true
        private set(value) {
            field = value
            // Only direct children change; INVISIBLE keeps their space in the layout.
            for (i in 0 until childCount) {
                getChildAt(i).visibility = if (value) VISIBLE else INVISIBLE
            }
        }

    // Stored once, so removeCallbacks can cancel the same pending runnable.
    private val hideControls = Runnable {
        controlsVisible = false
        // Holds the keys while hidden, also when no control had the focus.
        if (rootView.findFocus() == null) requestFocus()
    }

    init {
        // Takes the focus, and so the keys, only while its controls are hidden.
        isFocusable = true
        // Invisible children cannot take focus, so the container takes it only while the controls
        // are hidden.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Published before any child reads them, so the controls find these values when attached.
        getLiveData(ActionDispatcher::class.java).value = actionDispatcher
        getLiveData(SharedSeekingContext::class.java).value = SharedSeekingContext()
        getLiveData(TimeProvider::class.java).value = TimeProvider(System::currentTimeMillis)
    }

    override var player: PlayerBase? = null
        set(value) {
            // Setting the same player again does nothing, and the hide timer is not restarted.
            if (field == value) return
            field = value
            actionDispatcher.player = value
            // Walks the whole subtree, so nested controls also get the new player.
            handPlayer(this)
            // A new player shows the controls and starts the hide timer.
            keepControls()
        }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getLiveData(type: Class<T>): MutableLiveData<T> =
        liveData.getOrPut(type) { MutableLiveData<T>() } as MutableLiveData<T>

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Controls added before a player is set get it later, when the player setter walks the
        // subtree.
        if (player != null) handPlayer(child)
    }

    private fun handPlayer(view: View) {
        // Skips the container itself, whose own setter is what calls this.
        if (view != this && view is PlayerControls) view.player = player
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) handPlayer(view.getChildAt(i))
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only the first finger down counts; the event is never consumed here, so children still
        // get it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) keepControls()
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * A key keeps the controls as a touch does; one that shows them only hands them the focus.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key up and other actions pass through unchanged.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val hidden = !controlsVisible
        keepControls()
        // While hidden, the key press only shows the controls and moves focus into them; it does
        // not reach a control.
        return if (hidden) restoreDefaultFocus() else super.dispatchKeyEvent(event)
    }

    /**
     * Shows the controls and hides them after the delay, unless something holds them.
     */
    fun keepControls() {
        controlsVisible = true
        // Cancels any pending hide first, so at most one is ever queued.
        removeCallbacks(hideControls)
        // While held, no hide is queued; releasing a hold calls this again, which queues one.
        if (!actionDispatcher.holdsControls) {
            postDelayed(hideControls, HIDE_DELAY_MS)
        }
    }

    companion object {
        const val HIDE_DELAY_MS = 5_000L
    }
}

/**
 * Executes actions on the container's player and tells whether each is enabled now.
 */
class ActionDispatcher(private val controls: PlayerControlsView) {
    /**
     * Views told to recheck their actions whenever the player or the player setter changes.
     */
    private val listeners = mutableListOf<ActionListener>()
    /**
     * Owners holding the controls shown; sets, so each owner counts once.
     */
    private val shownBy = mutableSetOf<Any>()
    private val forcedBy = mutableSetOf<Any>()
    private val playerListener = EventListener { notifyListeners() }

    val holdsControls: Boolean get() = shownBy.isNotEmpty() || forcedBy.isNotEmpty()

    var player: PlayerBase? = null
        set(value) {
            // Listens only to the current player, so events from a replaced player stop updating
            // the buttons.
            field?.removeEventListener("", playerListener)
            field = value
            value?.addEventListener("", playerListener)
            // Buttons re-evaluate as soon as the player changes, including to null.
            notifyListeners()
        }

    fun addListener(listener: ActionListener) {
        listeners += listener
    }

    fun removeListener(listener: ActionListener) {
        listeners -= listener
    }

    private fun notifyListeners() {
        // Iterates a copy, so a listener may remove itself while being called.
        listeners.toList().forEach { it.onActionsChanged() }
    }

    /**
     * Play when paused; pause when playing with a seekable range, stop without one; the seeks
     * when there is a seekable range; the controls' own actions always.
     */
    fun isEnabled(action: Action): Boolean {
        if (action is KeepControlsAction || action is ShowControlsPermanentlyAction || action is ForceControlsPermanentlyAction) {
            return true
        }
        // Without a player only the controls' own actions are enabled.
        val state = player?.state ?: return false
        return when (action) {
            is PlayAction -> state.paused
            is PauseAction -> !state.paused && state.seekableRange.nonEmpty
            is StopAction -> !state.paused && !state.seekableRange.nonEmpty
            is SeekBackwardAction, is SeekForwardAction -> state.seekableRange.nonEmpty
            else -> false
        }
    }

    /**
     * Executes an enabled action; a seek stays within the seekable range.
     */
    fun execute(action: Action): Boolean {
        // Checked again here, so a stale button cannot run an action that is no longer allowed.
        if (!isEnabled(action)) return false
        val player = player
        when (action) {
            is PlayAction -> player?.play()
            is PauseAction -> player?.pause()
            is StopAction -> player?.stop()
            is SeekBackwardAction -> player?.let { it.seek((it.state.currentTime - action.amount).coerceIn(it.seekableRange.start, it.seekableRange.end)) }
            is SeekForwardAction -> player?.let { it.seek((it.state.currentTime + action.amount).coerceIn(it.seekableRange.start, it.seekableRange.end)) }
            is ShowControlsPermanentlyAction -> hold(shownBy, action.owner, action.enabled)
            is ForceControlsPermanentlyAction -> hold(forcedBy, action.owner, action.enabled)
            is KeepControlsAction -> controls.keepControls()
        }
        // Reached only for enabled actions, so true means the action was dispatched.
        return true
    }

    private fun hold(holders: MutableSet<Any>, owner: Any, enabled: Boolean) {
        // Any hold change renews visibility, and with no holders left it queues the hide again.
        if (enabled) holders += owner else holders -= owner
        controls.keepControls()
    }
}
