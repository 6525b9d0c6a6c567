/*
 * Hosts a player view inside React Native. Properties are set from JavaScript first; then
 * initialize() picks a player factory by engine name, copies the stored settings onto the player,
 * registers listeners and starts playback setup. Each listener registration adds a cleanup entry
 * to disposeList, and destroy() runs those entries after clearing the factory. requestLayout and
 * forceLayout each post a manual measure and layout pass at the view's current bounds.
 */
package com.drabelix.prdplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.drabelix.player.base.BackgroundMode
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.EventListenerAutoCloseable
import com.drabelix.player.base.EventListenerDispose
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.PlayerView
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source

class PRDPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr) {

    val reactContext: ThemedReactContext
    val eventEmitter: RCTEventEmitter
    private var controls: View? = null

    /**
     * Only a change from true to false removes the controls view; every other transition leaves
     * controls as they are.
     */
    var nativeUI: Boolean = false
        set(value) {
            val oldValue = field
            field = value
            if (oldValue && !field) {
                setControls(null)
            }
        }

    // Forces an immediate measure/layout pass so native player surfaces resize inside React Native
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    protected val disposeList = EventListenerDispose()

    var engine: String? = null
    var autoPlay: Boolean = false
    var source: Source? = null
    var startPosition = 0.0
    var startPositionType = SeekType.TIMESHIFT
    var continueInBackgroundMode = BackgroundMode.PAUSE

    var onStateEvent: EventListener? = null

    init {
        // The cast throws ClassCastException for any other Context, so this view must be created
        // with a React Native themed context.
        reactContext = context as ThemedReactContext
        eventEmitter = context.getJSModule(RCTEventEmitter::class.java)
    }

    override fun requestLayout() {
        super.requestLayout()
        post(measureAndLayout)
    }

    override fun forceLayout() {
        super.forceLayout()
        post(measureAndLayout)
    }

    /**
     * Swaps the overlay child. The old view is removed first, and null just clears it. Passing the
     * view already set does nothing.
     */
    private fun setControls(value: View?) {
        if (controls == value) return

        controls?.let {
            removeView(it)
        }

        controls = value

        if (value != null) {
            addView(value, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Call this after engine and the other properties are set, because later property changes are
     * not copied to the player. It fails with IllegalStateException if engine is null or player is
     * still null after the factory is assigned.
     */
    suspend fun initialize() {
        playerFactory = PlayerFactoryRegistry.get(
            engine ?: error("Engine not set")
        )

        val player = this.player ?: error("Engine not registered")

        player.autoPlay = autoPlay
        player.source = source
        player.startPosition = startPosition
        player.startPositionType = startPositionType
        player.continueInBackgroundMode = continueInBackgroundMode

        onStateEvent?.let {
            player.addEventListener("state", it)
            // The cleanup captures the same listener instance, so the exact listener that was
            // added is the one removed.
            disposeList += {
                player.removeEventListener("state", it)
            }
        }

        val resizeEventName = Event.makeEventName(ResizeEvent::class.java)
        EventListenerAutoCloseable<ResizeEvent>(player, resizeEventName) {
            // Both the resize and loaded-data listeners only call requestLayout, which in turn
            // posts measureAndLayout.
            requestLayout()
        }.let {
            player.addEventListener(resizeEventName, it)
            disposeList += it
        }

        val loadedDataEventName = Event.makeEventName(LoadedDataEvent::class.java)
        EventListenerAutoCloseable<LoadedDataEvent>(player, loadedDataEventName) {
            requestLayout()
        }.let {
            player.addEventListener(loadedDataEventName, it)
            disposeList += it
        }

        player.initializePlayer()
    }

    /**
     * The factory is cleared first, then every cleanup queued by initialize runs through
     * disposeList's invoke.
     */
    fun destroy() {
        playerFactory = null
        disposeList()
    }
}
