/*
 * Turns the player's text tracks into subtitle options by filling in the hooks of the shared
 * generator. Labels come from each track's language through the translator, with the track label
 * or id to tell duplicates apart. EMPTY tracks become "subtitles off" options. No default option
 * is added.
 */
package com.drabelix.player.controls

import android.content.Context
import com.drabelix.player.base.TextTrack

/**
 * Generate text track options from present text tracks; the track of kind EMPTY turns subtitles
 * off.
 * @param translator an object used for the language labels of each option
 */
public open class CompleteTextTrackOptionsGenerator(
    private val context: Context,
    private val translator: AudioTrackOptionsTranslator = AudioTrackOptionsTranslatorAndroid(context),
) : TrackOptionsCompleteBaseGenerator<TextTrack, TextTrackOption>(), TextOptionsGenerator {
    /**
     * A null language becomes the string "null", so all tracks without a language share one key.
     */
    override fun generateSimpleKey(track: TextTrack): String = track.language.toString()
    override fun generateSimpleLabel(track: TextTrack): String {
        val language = track.language
        return if (language.isNullOrEmpty()) {
            translator.generateUnknownLabel()
        } else {
            translator.generateLanguageLabel(language)
        }
    }

    /**
     * Likewise, all unlabelled tracks share the extra key "null".
     */
    override fun generateExtraKey(track: TextTrack): String = track.label.toString()
    /**
     * The id in parentheses is stripped and wrapped again by the base, so an unlabelled track with
     * id t3 shows as its language label followed by "(t3)".
     */
    override fun generateExtraLabel(track: TextTrack): String = track.label ?: "(${track.id})"
    override fun generateUniqueLabel(track: TextTrack): String {
        // Without a language, the unique label is just the id.
        val language = track.language ?: return track.id
        return translator.mergeLabels(translator.generateLanguageLabel(language), track.id)
    }

    // Subtitles can be turned off
    override fun addDisabledOption(): Boolean = true
    /**
     * No default entry is added, so the player's current track does not change the options.
     */
    override fun hasDefaultOption(): Boolean = false
    override fun allowDisabledOption(): Boolean = true

    /**
     * Keeps the EMPTY track, so choosing "off" selects that track.
     */
    override fun generateDisabledOption(track: TextTrack): TextTrackOption =
        TextTrackOption(listOf(track), context.getString(R.string.player24i_subtitles_off))

    override fun generateDefaultOption(track: LabelledTrack<TextTrack>?): TextTrackOption =
        TextTrackOption(emptyList(), track?.label ?: context.getString(R.string.player24i_subtitles_off))

    /**
     * Each enabled track becomes one option holding only that track.
     */
    override fun generateTrackOption(track: LabelledTrack<TextTrack>): TextTrackOption =
        TextTrackOption(listOf(track.track), track.label)

    override val title: String
        get() = context.getString(R.string.player24i_subtitles_title)
}
