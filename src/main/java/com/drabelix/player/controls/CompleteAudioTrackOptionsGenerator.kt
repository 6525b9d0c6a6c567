/*
 * Supplies the keys, labels and option factories that the base generator calls to build audio
 * options. Grouping keys come from a track's language and label, while display text comes from the
 * translator. This generator reports no disabled or default option, and asking it for a disabled
 * option throws.
 */
package com.drabelix.player.controls

import com.drabelix.player.base.AudioTrack

/**
 * Generate audio track options from present audio tracks
 * @param translator an object used for the translatable strings used in each option
 */
public open class CompleteAudioTrackOptionsGenerator(private val translator: AudioTrackOptionsTranslator) : TrackOptionsCompleteBaseGenerator<AudioTrack, AudioTrackOption>(), AudioOptionsGenerator {
    /**
     * String?.toString() turns a null language into "null", so every track without a language
     * shares one key.
     */
    override fun generateSimpleKey(track: AudioTrack): String = track.language.toString()
    override fun generateSimpleLabel(track: AudioTrack): String {
        val language = track.language
        return if (language.isNullOrEmpty()) {
            translator.generateUnknownLabel()
        } else {
            translator.generateLanguageLabel(language)
        }
    }

    override fun generateExtraKey(track: AudioTrack): String = track.label.toString()
    /**
     * A track without a label falls back to its id in parentheses, e.g. id "a2" gives "(a2)".
     */
    override fun generateExtraLabel(track: AudioTrack): String = track.label ?: "(${track.id})"
    override fun generateUniqueLabel(track: AudioTrack): String {
        // Without a language the bare id is the label; with one, the Android translator yields
        // e.g. "French (a2)".
        val language = track.language ?: return track.id
        return translator.mergeLabels(translator.generateLanguageLabel(language), track.id)
    }

    override fun addDisabledOption(): Boolean = false
    override fun hasDefaultOption(): Boolean = false
    override fun allowDisabledOption(): Boolean = false

    // Audio tracks cannot be turned off
    override fun generateDisabledOption(track: AudioTrack): AudioTrackOption {
        throw UnsupportedOperationException()
    }

    override fun generateDefaultOption(track: LabelledTrack<AudioTrack>?): AudioTrackOption {
        // The default option wraps no tracks; its label includes the given track's label when
        // there is one.
        return AudioTrackOption(emptyList(), translator.generateDefaultLabel(track?.label))
    }
    override fun generateTrackOption(track: LabelledTrack<AudioTrack>): AudioTrackOption {
        return AudioTrackOption(listOf(track.track), track.label)
    }

    override val title: String
        get() = translator.generateTitle()
}
