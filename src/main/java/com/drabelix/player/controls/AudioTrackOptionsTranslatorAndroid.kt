/*
 * Supplies the Android string resources behind audio option text: the dialog title, default and
 * unknown labels, channel-count labels and language names. Language names are shown in the first
 * locale of the current configuration, and mergeLabels joins a language with extra detail as
 * "language (extras)".
 */
package com.drabelix.player.controls

import android.content.Context

import androidx.core.os.ConfigurationCompat

import java.util.Locale

public class AudioTrackOptionsTranslatorAndroid(private val context: Context) : AudioTrackOptionsTranslator {
    override fun generateTitle(): String = context.getString(R.string.player24i_audio_title)

    override fun generateDefaultLabel(selectedLabel: String?): String {
        // A null or empty selectedLabel gives the plain default string; otherwise the label is
        // formatted into the longer default variant.
        return if (selectedLabel.isNullOrEmpty()) {
            context.getString(R.string.player24i_audio_default)
        } else {
            context.getString(R.string.player24i_audio_default_extra, selectedLabel)
        }
    }

    override fun generateUnknownLabel(): String = context.getString(R.string.player24i_audio_unknown)

    override fun generateLanguageLabel(languageCode: String): String {
        val locale = Locale.forLanguageTag(languageCode)

        val locales = ConfigurationCompat.getLocales(context.resources.configuration)
        // With no configured locales there is nothing to render the name in, so the raw code comes
        // back unchanged.
        if (locales.isEmpty) {
            return languageCode
        }
        val localeToDisplay = locales[0]
        val displayLanguage = if (localeToDisplay == null) {
            locale.displayLanguage
        } else {
            locale.getDisplayLanguage(localeToDisplay)
        }
        // Display names can start lowercase in some locales, so the first character is titlecased;
        // "fr" shown in French becomes "Français".
        return displayLanguage.replaceFirstChar { it.titlecaseChar() }
    }

    override fun generateChannelsLabel(channelsCount: Int): String {
        return when (channelsCount) {
            // Zero and one channel add no channel text to the label.
            0 -> ""
            1 -> ""
            2 -> context.resources.getString(R.string.player24i_audio_channels_2)
            6 -> context.resources.getString(R.string.player24i_audio_channels_6)
            else -> {
                // Counts other than 1, 2 and 6 pick their plural form by channelsCount.
                context.resources.getQuantityString(R.plurals.player24i_audio_channels_x, channelsCount)
            }
        }
    }

    override fun mergeLabels(language: String, extras: String): String = "$language ($extras)"
}
