/*
 * Player events and their listeners. Each event's name comes from its class through makeEventName,
 * and PlayerBase dispatches it under that name. SeekedEvent is put together through its Builder
 * while a seek is adjusted. EventListenerAutoCloseable and EventListenerDispose let a caller undo
 * subscriptions later by closing them.
 */
package com.drabelix.player.base

/**
 * A player event. Its name is made from its class, see [makeEventName].
 */
open class Event {
    companion object {
        /**
         * The class's simple name without "Event", in lower case: LoadedDataEvent gives
         * "loadeddata".
         */
        fun makeEventName(type: Class<*>): String = type.simpleName.removeSuffix("Event").lowercase()
    }
}

/** Sent whenever the player's state changes; named "state". */
class StateEvent(val state: PlayerState) : Event()
/**
 * Named "loadstart", and the classes below follow the same rule, such as "timeupdate" and
 * "emptied".
 */
class LoadStartEvent : Event()
class LoadedMetadataEvent : Event()
class LoadedDataEvent : Event()
class CanPlayEvent : Event()
class DurationChangeEvent : Event()
class PlayEvent : Event()
class PauseEvent : Event()
class PlayingEvent : Event()
class TimeUpdateEvent : Event()
class ResizeEvent : Event()
class EmptiedEvent : Event()
class AddAudioTrackEvent : Event()
class ChangeAudioTrackEvent : Event()
class RemoveAudioTrackEvent : Event()
class AddTextTrackEvent : Event()
class ChangeTextTrackEvent : Event()
class RemoveTextTrackEvent : Event()

class SeekedEvent(
    val time: Double,
    val type: SeekType,
    val currentTime: Double,
    val seekingRestricted: Boolean,
    val unskippableAdvertisement: Boolean,
    val forcedAdvertisement: Boolean,
    val adBreakOffset: Double?,
) : Event() {
    /**
     * A seek on its way: [time] of [type] was asked for, [currentTime] is where it will land.
     */
    class Builder(val time: Double, val type: SeekType, var currentTime: Double) {
        /**
         * These stay false, and the offset null, unless the seek adjustment sets them.
         */
        var seekingRestricted = false
        var unskippableAdvertisement = false
        var forcedAdvertisement = false
        var adBreakOffset: Double? = null

        fun build() = SeekedEvent(time, type, currentTime, seekingRestricted, unskippableAdvertisement, forcedAdvertisement, adBreakOffset)
    }
}

fun interface EventListener {
    fun onEvent(event: Event)
}

/**
 * A typed listener that removes itself from the player's [eventName] when closed.
 */
class EventListenerAutoCloseable<T : Event>(
    private val player: PlayerBase,
    private val eventName: String,
    private val listener: (T) -> Unit,
) : EventListener, AutoCloseable {
    /**
     * The cast is unchecked because T is erased, so the listener must be added under the name of
     * T's own event class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onEvent(event: Event) = listener(event as T)

    /**
     * Removes this exact instance, so close() must be called on the object that was added.
     */
    override fun close() = player.removeEventListener(eventName, this)
}

/**
 * Collects what must be undone later; invoking or closing it runs each once.
 */
class EventListenerDispose : AutoCloseable {
    /**
     * Holds the undo actions in the order they were added.
     */
    private val disposables = mutableListOf<() -> Unit>()

    operator fun plusAssign(dispose: () -> Unit) {
        disposables += dispose
    }

    operator fun plusAssign(closeable: AutoCloseable) {
        // A bound reference, so the closeable is closed when the list runs, not now.
        disposables += closeable::close
    }

    operator fun invoke() = close()

    override fun close() {
        // The list is copied and cleared before running, so a second close does nothing and
        // actions added during the run wait for the next close.
        val list = disposables.toList()
        disposables.clear()
        list.forEach { it() }
    }
}
