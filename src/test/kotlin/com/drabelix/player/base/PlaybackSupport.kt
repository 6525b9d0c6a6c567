/*
 * Shared test helpers: a local sample source, reflective access to the wrapped ExoPlayer, a
 * waitFor loop that pumps loopers and the fake clock, an event recorder, and a loopback HTTP
 * server for posters and thumbnail sheets.
 */
package com.drabelix.player.base

import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration

/**
 * The 4 s 160x90 test video; no decoder exists, so its position follows the fake clock.
 */
val sampleMp4: URI = File("src/test/resources/media/sample.mp4").absoluteFile.toURI()

/**
 * url is set before configure runs, so configure may replace it, as the tracks test does with an
 * MKV file.
 */
fun sampleSource(configure: Source.Builder.() -> Unit = {}): Source =
    Source.Builder().apply { url = sampleMp4 }.apply(configure).build()

/**
 * getDeclaredField only sees fields declared on the receiver's exact class, so this works only for
 * players that declare exoPlayer themselves.
 */
fun PlayerBase.exoPlayer(): ExoPlayer =
    javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(this) as ExoPlayer

fun resetDecoders() = MediaCodecUtil.clearDecoderInfoCache()

/**
 * Moves the main looper and the fake clock until the condition holds.
 */
fun PlayerBase.waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val playbackLooper = shadowOf(exoPlayer().playbackLooper)
    val mainLooper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is measured in wall-clock time; reaching it throws IllegalStateException.
        check(System.currentTimeMillis() < deadline) { "condition not reached" }
        // While the playback thread has work, run the main looper without moving the clock and
        // yield so that thread can progress. Once it is idle, advance the fake clock by 10 ms.
        if (!playbackLooper.isIdle) {
            mainLooper.idle()
            Thread.yield()
        } else {
            mainLooper.idleFor(Duration.ofMillis(10))
        }
    }
}

/**
 * Records the names of the events the player sends, the state events left out.
 */
fun PlayerBase.recordEvents(): MutableList<String> {
    val names = mutableListOf<String>()
    addEventListener("") { if (it !is StateEvent) names += Event.makeEventName(it.javaClass) }
    return names
}

/**
 * A loopback HTTP server; each handler answers one path.
 */
fun httpServer(vararg handlers: Pair<String, (HttpExchange) -> Unit>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each handler runs inside exchange.use, so the exchange is closed when the handler
        // returns or throws.
        handlers.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use(handler) } }
        start()
    }

fun HttpExchange.reply(code: Int, body: ByteArray, contentType: String = "application/octet-stream") {
    responseHeaders.add("Content-Type", contentType)
    // The body size is sent as the content length, so the headers must go out before the body is
    // written.
    sendResponseHeaders(code, body.size.toLong())
    responseBody.write(body)
}

/**
 * Reads the port actually bound, since create was given port 0 and the system picks a free one.
 */
val HttpServer.base: String get() = "http://127.0.0.1:${address.port}"
