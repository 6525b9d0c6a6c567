/*
 * Gives tests a player whose reported state is whatever fakeState holds at the moment, so live and
 * seekable cases need no media. play, pause, stop and seekTo only append to calls, so their order
 * can be checked, and send pushes an event through dispatchEvent as playback would.
 */
package com.drabelix.player.base

import android.view.View
import org.robolectric.RuntimeEnvironment

/**
 * A player whose state a test sets, for the rules that need states no local file gives.
 */
class FakePlayer(var fakeState: PlayerState) : PlayerBase(RuntimeEnvironment.getApplication()) {
    val calls = mutableListOf<String>()
    override val state get() = fakeState
    override val videoView: View? = null
    override var audioTrack: AudioTrack? = null
    override var textTrack: TextTrack? = null

    override fun play() {
        calls += "play"
    }

    override fun pause() {
        calls += "pause"
    }

    override fun stop() {
        calls += "stop"
    }

    override fun loadSource(source: Source) {}

    override fun unloadSource() {}

    override fun seekTo(position: Double) {
        calls += "seek $position"
    }

    fun send(event: Event) = dispatchEvent(event)
}
