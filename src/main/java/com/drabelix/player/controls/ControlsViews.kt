/*
 * Shared view contracts and data for the controls. These are the timeline and dialog views the
 * presenters draw into, and the option and item types the track dialogs show. They also include
 * the generator and translator interfaces. The abstract generator turns a track list into labelled
 * options, asking subclasses for keys, labels and flags.
 */
package com.drabelix.player.controls

import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.Track
import com.drabelix.player.base.TrackKind

/**
 * What [TimelinePresenter] draws, as fractions of the timeline's width.
 */
interface TimelineInternalView {
    var isSelected: Boolean
    var isPressed: Boolean
    var seekableStartFraction: Float
    var seekableEndFraction: Float
    var consumedFraction: Float
    var thumbFraction: Float
    var bufferedFractions: List<ClosedRange<Float>>
    var adMarkerFractions: List<ClosedRange<Float>>
    var isAdvertisement: Boolean
}

interface AudioSubtitlesDialogInternalView {
    fun setAudioTitle(title: String)
    fun setTextTitle(title: String)
    fun setAudioTracks(items: List<TrackSelectionItem>)
    fun setTextTracks(items: List<TrackSelectionItem>)
    fun dismissDialog()
}

/**
 * A selectable row: its label, whether it starts checked, and the track it stands for.
 */
data class TrackSelectionItem(val checked: Boolean, val label: String, val track: Track?)

/**
 * The tracks an option selects, with the label shown for it.
 */
data class TextTrackOption(val tracks: List<TextTrack>, val label: String)

data class LabelledTrack<T>(val track: T, val label: String)

interface AudioOptionsGenerator {
    val title: String
    fun generate(tracks: List<AudioTrack>, playerTrack: AudioTrack?): List<AudioTrackOption>
}

interface TextOptionsGenerator {
    val title: String
    fun generate(tracks: List<TextTrack>, playerTrack: TextTrack?): List<TextTrackOption>
}

interface AudioTrackOptionsTranslator {
    fun generateTitle(): String
    fun generateDefaultLabel(selectedLabel: String?): String
    fun generateUnknownLabel(): String
    fun generateLanguageLabel(languageCode: String): String
    fun generateChannelsLabel(channelsCount: Int): String
    fun mergeLabels(language: String, extras: String): String
}

/**
 * Builds one option per track, labelled by its simple label; where simple labels repeat, by
 * simple and extra label; where those repeat too, by its unique label. Tracks of kind EMPTY turn
 * the tracks off and become disabled options where the flags allow.
 */
abstract class TrackOptionsCompleteBaseGenerator<T : Track, O> {
    abstract fun generateSimpleKey(track: T): String
    abstract fun generateSimpleLabel(track: T): String
    abstract fun generateExtraKey(track: T): String
    abstract fun generateExtraLabel(track: T): String
    abstract fun generateUniqueLabel(track: T): String
    abstract fun addDisabledOption(): Boolean
    abstract fun hasDefaultOption(): Boolean
    abstract fun allowDisabledOption(): Boolean
    abstract fun generateDisabledOption(track: T): O
    abstract fun generateDefaultOption(track: LabelledTrack<T>?): O
    abstract fun generateTrackOption(track: LabelledTrack<T>): O

    fun generate(tracks: List<T>, playerTrack: T?): List<O> {
        // EMPTY tracks are split out first and never take part in label counting; partition keeps
        // the source order.
        val (disabled, enabled) = tracks.partition { it.kind == TrackKind.EMPTY }
        // Counts how often each simple key occurs among enabled tracks.
        val simpleCounts = enabled.groupingBy { generateSimpleKey(it) }.eachCount()
        // Counts pairs, so an extra key only needs to be unique within its simple key.
        val extraCounts = enabled.groupingBy { generateSimpleKey(it) to generateExtraKey(it) }.eachCount()
        val labelled = enabled.map { track ->
            val label = when {
                // With tracks en labelled SDH, en unlabelled with id 7, and fr, fr gets its bare
                // label, and the two en tracks get L (SDH) and L (7), where L is en's language
                // label.
                simpleCounts[generateSimpleKey(track)] == 1 -> generateSimpleLabel(track)
                // removeSurrounding strips only a matching pair of parentheses, so an extra label
                // already in parentheses is not wrapped twice.
                extraCounts[generateSimpleKey(track) to generateExtraKey(track)] == 1 ->
                    "${generateSimpleLabel(track)} (${generateExtraLabel(track).removeSurrounding("(", ")")})"
                else -> generateUniqueLabel(track)
            }
            LabelledTrack(track, label)
        }
        val options = mutableListOf<O>()
        // Both flags must be true, or EMPTY tracks yield no option at all.
        if (addDisabledOption() && allowDisabledOption()) {
            disabled.forEach { options += generateDisabledOption(it) }
        }
        if (hasDefaultOption()) {
            // Compares the player's track to the enabled tracks by equality; when none matches,
            // the default option gets null.
            options += generateDefaultOption(labelled.firstOrNull { it.track == playerTrack })
        }
        // Track options come last, in the source order.
        labelled.forEach { options += generateTrackOption(it) }
        return options
    }
}
