/*
 * Actions the player buttons request, and the interfaces that tie buttons to a dispatcher and to
 * their visuals. A button finds the ActionDispatcher through the nearest PlayerUiContextProvider.
 * An action source picks which action the button shows. A visuals provider turns that action and
 * its enabled state into an icon, a label and visibility. Listener interfaces carry changes from
 * the player and from the visuals back to the buttons.
 */
package com.drabelix.player.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.drabelix.player.base.PlayerState

/**
 * Something a control asks the [ActionDispatcher] to do.
 */
interface Action

/**
 * Objects without data, so each compares equal to itself and needs no fields.
 */
object PlayAction : Action
object PauseAction : Action
object StopAction : Action

/**
 * Renews the delay after which the controls hide.
 */
object KeepControlsAction : Action

/**
 * Holds the controls shown while [enabled]; [owner] releases its own hold.
 */
data class ShowControlsPermanentlyAction(val owner: Any, val enabled: Boolean) : Action

/**
 * Like [ShowControlsPermanentlyAction], for a control that is being used, such as a dragged
 * timeline.
 */
data class ForceControlsPermanentlyAction(val owner: Any, val enabled: Boolean) : Action

/**
 * Records which kind of control asked for a seek.
 */
enum class SeekTrigger { BUTTON, TIMELINE }

/**
 * Seeks back by [amount] milliseconds.
 */
data class SeekBackwardAction(val repeatCount: Int, val trigger: SeekTrigger, val amount: Double = DEFAULT_SEEK_AMOUNT) : Action

/**
 * Seeks forward by [amount] milliseconds.
 */
data class SeekForwardAction(val repeatCount: Int, val trigger: SeekTrigger, val amount: Double = DEFAULT_SEEK_AMOUNT) : Action

/**
 * Ten seconds, in the milliseconds the seek actions use.
 */
const val DEFAULT_SEEK_AMOUNT = 10_000.0

fun interface ActionListener {
    fun onActionsChanged()
}

fun interface ActionChangedListener {
    fun onActionChanged()
}

/**
 * Executes the action when there is a dispatcher and the action is enabled.
 */
fun ActionDispatcher?.tryExecute(action: Action): Boolean = this?.execute(action) ?: false

/**
 * Reads the dispatcher the container published under its class; null when the view has no provider
 * above it or none was set.
 */
fun getActionDispatcher(view: View): ActionDispatcher? =
    findPlayerUiContextProvider(view)?.get(ActionDispatcher::class.java)

/**
 * Chooses the action a button shows, from the player's state and the values of its
 * [contextSources].
 */
interface PlayerButtonActionSource {
    // The classes whose shared values a button needs, read from the context provider.
    val contextSources: List<Class<*>>?
    val watchedEvents: List<Class<*>>?
    fun selectAction(playerState: PlayerState, contextValues: List<Any?>): Pair<Action, Boolean>?
    fun addInvalidateListener(listener: ActionChangedListener)
    fun removeInvalidateListener(listener: ActionChangedListener)
}

class PlayPauseActionSource : PlayerButtonActionSourceDispatched() {
    /**
     * Given the dispatcher's rules, at most one of these is enabled at a time: play when paused,
     * pause when playing a seekable stream, stop when playing one that cannot be seeked.
     */
    override fun getActions(): List<Action> = listOf(PlayAction, PauseAction, StopAction)
}

class SeekBackwardActionSource : PlayerButtonActionSourceDispatched() {
    /**
     * A repeat count of 0 with the default amount, so a press seeks back ten seconds.
     */
    override fun getActions(): List<Action> = listOf(SeekBackwardAction(0, SeekTrigger.BUTTON))
}

class SeekForwardActionSource : PlayerButtonActionSourceDispatched() {
    /**
     * Same as the backward source, forward by ten seconds.
     */
    override fun getActions(): List<Action> = listOf(SeekForwardAction(0, SeekTrigger.BUTTON))
}

/**
 * How a button shows an action.
 */
interface PlayerButtonVisualsProvider {
    fun getIcon(context: Context, action: Action, enabled: Boolean): Drawable?
    fun getLabel(context: Context, action: Action, enabled: Boolean): CharSequence?
    fun getVisibility(context: Context, action: Action, enabled: Boolean): Boolean
    fun addVisualsChangeListener(listener: () -> Unit)
    fun removeVisualsChangeListener(listener: () -> Unit)
}

/**
 * Visuals by action; an action without an [Entry] hides the button.
 */
abstract class PlayerButtonVisualsRegistry : PlayerButtonVisualsProvider {
    /**
     * Plain list, so a listener added twice is called twice and removed once per removal.
     */
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * Null means the action has no visuals, which the overrides below turn into a hidden button.
     */
    abstract fun get(action: Action, enabled: Boolean): Entry?

    override fun getIcon(context: Context, action: Action, enabled: Boolean) = get(action, enabled)?.icon
    override fun getLabel(context: Context, action: Action, enabled: Boolean) = get(action, enabled)?.contentDescription
    /**
     * Visibility depends only on an entry existing, never on its icon or label being set.
     */
    override fun getVisibility(context: Context, action: Action, enabled: Boolean) = get(action, enabled) != null

    override fun addVisualsChangeListener(listener: () -> Unit) {
        listeners += listener
    }

    override fun removeVisualsChangeListener(listener: () -> Unit) {
        listeners -= listener
    }

    protected fun dispatchVisualsChange() {
        // Iterates a copy, so a listener may remove itself while being called.
        listeners.toList().forEach { it() }
    }

    data class Entry(val icon: Drawable?, val contentDescription: CharSequence?)
}

fun interface RelativeSeekButtonIconProvider {
    fun getIcon(context: Context, amount: Double): Drawable?
}

enum class PlayerButtonLayout { HIDDEN, ICON_ONLY, TEXT_ONLY, ICON_AND_TEXT, ICON_AND_FOCUS_TEXT }

interface PlayerActionButtonInternalView {
    /**
     * A null action lets the button show nothing.
     */
    fun setAction(action: Action?, actionEnabled: Boolean)
}
