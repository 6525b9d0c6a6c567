package com.drabelix.player.controls

import com.drabelix.player.base.AddAudioTrackEvent
import com.drabelix.player.base.AddTextTrackEvent
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.ChangeAudioTrackEvent
import com.drabelix.player.base.ChangeTextTrackEvent
import com.drabelix.player.base.EmptiedEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadedMetadataEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.RemoveAudioTrackEvent
import com.drabelix.player.base.RemoveTextTrackEvent
import com.drabelix.player.base.TextTrack

/**
 * Handles logic for player audio and subtitles dialog functionality
 * @param view interface for handling UI and resources changes
 * @param audioLabelsGenerator an object to generate [AudioTrackOption] list to feed [view] with
 * @param textLabelsGenerator an object to generate [TextTrackOption] list to feed [view] with
 */
public class AudioSubtitlesDialogPresenter(
    private val view: AudioSubtitlesDialogInternalView,
    audioLabelsGenerator: AudioOptionsGenerator,
    textLabelsGenerator: TextOptionsGenerator,
) : EventListener {

    /**
     * Verifies if the presenter was initialized or not
     */
    private var initialized = false

    /**
     * Indicate if the dialog is currently controlling the player flow and will resume it on close
     */
    private var pausedByDialog: Boolean = false

    /**
     * Indicate if [player] will be paused when dialog is open and unpaused on close
     */
    public var pauseWhileOpen: Boolean = APPLY_PAUSE_WHILE_OPEN_BY_DEFAULT

    /**
     * Indicate if the dialog must apply changes immediately
     */
    public var applyChangesImmediately: Boolean = APPLY_CHANGES_IMMEDIATELY_BY_DEFAULT

    /**
     * Indicate if the dialog must automatically close after any selection
     */
    public var dismissAfterChange: Boolean = DISMISS_AFTER_CHANGE_BY_DEFAULT

    /**
     * Desired audio track preference for the player
     *
     * A single valid [AudioTrackOption] will be selected for the UI based on following priorities:
     * 1. [desiredAudioPreference]
     * 2. [player]'s current audio track
     * 3. Audio track marked as selected in the player state
     * 4. First option
     */
    private var desiredAudioPreference: AudioTrack? = null

    /**
     * Audio Labels generator
     */
    public var audioLabelsGenerator: AudioOptionsGenerator = audioLabelsGenerator
        set(value) {
            if (field == value) {
                return
            }
            field = value
            generateItems()
        }

    /**
     * Desired text track preference for the player
     *
     * A single valid [TextTrackOption] will be selected for the UI based on following priorities:
     * 1. [desiredTextPreference]
     * 2. [player]'s current textTrack
     * 3. Text track marked as selected in the player state
     * 4. First option
     */
    private var desiredTextPreference: TextTrack? = null

    /**
     * Text Labels generator
     */
    public var textLabelsGenerator: TextOptionsGenerator = textLabelsGenerator
        set(value) {
            if (field == value) {
                return
            }
            field = value
            generateItems()
        }

    /**
     * Action Dispatcher to be used to dispatch actions to the controls
     * In particular this will be used to dispatch ShowControlsPermanentlyAction
     * to ensure controls don't hide while this dialog is used
     */
    public var actionDispatcher: ActionDispatcher? = null

    /**
     * Player backed by [PlayerBase]. If null, no actions will be performed
     */
    public var player: PlayerBase? = null
        set(value) {
            if (field == value) {
                return
            }

            // Detach from the previous player first so its events no longer regenerate this
            // dialog's items.
            field?.removeEventListener("", this)
            field = value
            // A player assigned after initialize() starts listening here; one assigned before is
            // attached, and its items built, by initialize() itself.
            if (initialized) {
                value?.addEventListener("", this)
                generateItems()
            }
        }

    /**
     * Initialize the view with the set [actionDispatcher], [audioLabelsGenerator] and
     * [textLabelsGenerator]
     *
     * If the view should be initialized differently, [actionDispatcher], [audioLabelsGenerator] and
     * [textLabelsGenerator] must be updated before calling this method
     */
    public fun initialize() {
        // Set before generating items so that a player assigned later attaches its listener.
        initialized = true
        player?.addEventListener("", this)
        view.setAudioTitle(audioLabelsGenerator.title)
        view.setTextTitle(textLabelsGenerator.title)
        // Keeps the controls from hiding while the dialog is open; release() sends the matching
        // false.
        actionDispatcher.tryExecute(ShowControlsPermanentlyAction(this, true))

        // Records that the dialog did the pausing, so release() resumes only playback it paused
        // itself.
        if (shouldPause()) {
            pausedByDialog = true
            player?.pause()
        }

        generateItems()
    }

    private fun shouldPause(): Boolean {
        if (!pauseWhileOpen) return false
        val state = player?.state
        // Live streams, already paused playback and a missing player or state are left as they
        // are.
        if (state == null || state.live || state.paused) return false
        return true
    }

    /**
     * Release the view. Must be call to remove the [actionDispatcher] from controlling the controls
     */
    public fun release() {
        // Cleared first so that a player assigned after release is not subscribed.
        initialized = false
        player?.removeEventListener("", this)
        actionDispatcher.tryExecute(ShowControlsPermanentlyAction(this, false))

        // In deferred mode the pending selections take effect only when the dialog closes.
        if (!applyChangesImmediately) {
            applyChanges()
        }

        if (pausedByDialog) {
            player?.play()
        }
        // Reset so that a second release() does not start playback again.
        pausedByDialog = false
    }

    private fun applyChanges() {
        // Each preference is cleared before it is applied, so it is used once and later
        // regenerations follow the player's own track. With no player the pending choice is
        // dropped.
        desiredAudioPreference?.let { audioTrack ->
            desiredAudioPreference = null
            player?.audioTrack = audioTrack
        }
        desiredTextPreference?.let { textTrack ->
            desiredTextPreference = null
            player?.textTrack = textTrack
        }
    }

    private fun generateItems() {
        // AUDIO ITEMS
        val audioPrefId = desiredAudioPreference?.id ?: player?.audioTrack?.id
        val audioTracks = player?.state?.audioTracks ?: emptyList()

        val audioPlayerTrack = player?.audioTrack
        val selectedAudioTrack = audioTracks.firstOrNull { it.selected }

        val audioOptions = audioLabelsGenerator.generate(audioTracks, audioPlayerTrack)

        // Falls back to the option holding the track marked selected, then to the first option.
        // With no options nothing is checked.
        val audioTargetTrack = audioOptions.firstOrNull { option ->
            option.tracks.any { track -> track.id == audioPrefId }
        }
            ?: audioOptions.firstOrNull { option ->
                option.tracks.any { track -> track.id == selectedAudioTrack?.id }
            }
            ?: audioOptions.firstOrNull()

        // An item carries only its option's first track; an option without tracks yields a null
        // track.
        val audioItems = audioOptions.map { option ->
            TrackSelectionItem(option == audioTargetTrack, option.label, option.tracks.firstOrNull())
        }

        // TEXT ITEMS
        val textPrefId = desiredTextPreference?.id ?: player?.textTrack?.id
        val textTracks = player?.state?.textTracks ?: emptyList()

        val textPlayerTrack = player?.textTrack
        val selectedTextTrack = textTracks.firstOrNull { it.selected }

        val textOptions = textLabelsGenerator.generate(textTracks, textPlayerTrack)

        val textTargetTrack = textOptions.firstOrNull { option ->
            option.tracks.any { track -> track.id == textPrefId }
        }
            ?: textOptions.firstOrNull { option ->
                option.tracks.any { track -> track.id == selectedTextTrack?.id }
            }
            ?: textOptions.firstOrNull()

        val textItems = textOptions.map { option ->
            TrackSelectionItem(option == textTargetTrack, option.label, option.tracks.firstOrNull())
        }

        // SET ITEMS TO VIEW
        view.setAudioTracks(audioItems)
        view.setTextTracks(textItems)
    }

    /**
     * Notify an user click event on Close button
     */
    public fun onCloseClick() {
        view.dismissDialog()
    }

    /**
     * Notify an user click event for audio selection
     * @param item selected audio option
     */
    public fun onAudioClick(item: TrackSelectionItem) {
        // The safe cast yields null for an item without an audio track, which clears the pending
        // choice instead of selecting one.
        desiredAudioPreference = item.track as? AudioTrack
        // Regenerated before applying so the check mark moves even when changes are deferred.
        generateItems()
        if (applyChangesImmediately) applyChanges()
        if (dismissAfterChange) view.dismissDialog()
    }

    /**
     * Notify an user click event for text track selection
     * @param item selected text track option
     */
    public fun onTextClick(item: TrackSelectionItem) {
        desiredTextPreference = item.track as? TextTrack
        generateItems()
        if (applyChangesImmediately) applyChanges()
        if (dismissAfterChange) view.dismissDialog()
    }

    /**
     * Notify an event received by [EventListener]. Some of the events have impacts in selection
     * labels and must trigger a regeneration of them to stay correctly updated on [view].
     */
    override fun onEvent(event: Event) {
        // Only events that alter the track lists or the current selection rebuild the items;
        // others are ignored.
        when (event) {
            is LoadedMetadataEvent -> generateItems()
            is AddAudioTrackEvent -> generateItems()
            is AddTextTrackEvent -> generateItems()
            is ChangeAudioTrackEvent -> generateItems()
            is ChangeTextTrackEvent -> generateItems()
            is RemoveAudioTrackEvent -> generateItems()
            is RemoveTextTrackEvent -> generateItems()
            is EmptiedEvent -> generateItems()
        }
    }

    private companion object {
        private const val APPLY_PAUSE_WHILE_OPEN_BY_DEFAULT: Boolean = true
        private const val APPLY_CHANGES_IMMEDIATELY_BY_DEFAULT: Boolean = true
        private const val DISMISS_AFTER_CHANGE_BY_DEFAULT: Boolean = false
    }
}
