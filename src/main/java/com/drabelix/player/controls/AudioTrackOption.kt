package com.drabelix.player.controls

import com.drabelix.player.base.AudioTrack

/**
 * Wrapper representing group of identical audio
 * @param label string displayed to the user in audio options
 * @param tracks list of audio tracks represented by this option
 */
public data class AudioTrackOption(val tracks: List<AudioTrack>, val label: String)
