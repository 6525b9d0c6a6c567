/*
 * Builds video thumbnails from a subtitle file (VTT, SRT or TTML) whose cue texts are image URLs,
 * optionally with an xywh fragment giving a region of the image. Provider picks the first
 * THUMBNAILS text track of a Source and creates the property with a data source factory built from
 * the source's authorization. Both query methods await one background load, started on first use.
 * The load fetches the bytes, resolves the MIME type, runs them through an ExoPlayer subtitle
 * decoder and returns ThumbnailPropertyStatic, or ThumbnailPropertyEmpty on any exception; release
 * cancels that load and releases its result.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.text.SubtitleDecoder
import com.google.android.exoplayer2.text.SubtitleDecoderFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SubtitleSrt
import com.drabelix.player.base.SubtitleTtml
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyEmpty
import com.drabelix.player.base.impl.ThumbnailPropertyProvider
import com.drabelix.player.base.impl.ThumbnailPropertyStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.net.URI
import java.net.URL

class ThumbnailPropertySubtitles(
    private val uri: URI,
    private val mimeType: MimeType?,
    private val dataSourceFactory: DataSource.Factory,
    private val decoderFactory: SubtitleDecoderFactory,
) : ThumbnailPropertyBase {
    /**
     * Set from inside the load coroutine once load() returns; when present, callers return it
     * directly without awaiting.
     */
    private var loadedData: ThumbnailPropertyBase? = null
    /**
     * Kept so that later callers await the same Deferred instead of starting another fetch and
     * decode.
     */
    private var task: Deferred<ThumbnailPropertyBase>? = null

    override suspend fun getImagesToPreload(): Collection<URI> {
        val data = ensureLoadedData()
        return data.getImagesToPreload()
    }

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> {
        val data = ensureLoadedData()
        return data.getThumbnails(positions)
    }

    /**
     * Cancels a load still in flight and releases the loaded data if one was produced.
     */
    override fun release() {
        task?.cancel()
        loadedData?.release()
    }

    /**
     * Returns the cached result if any; otherwise starts load() once on the IO dispatcher, stores
     * the Deferred in task and suspends until it completes.
     */
    private suspend fun ensureLoadedData(): ThumbnailPropertyBase {
        loadedData?.let { return it }
        val task = task ?: run {
            CoroutineScope(Dispatchers.IO).async {
                load().also { loadedData = it }
            }
        }.also { this.task = it }
        return task.await()
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun load(): ThumbnailPropertyBase {
        var decoder: SubtitleDecoder? = null
        try {
            val thumbnails = ArrayList<Thumbnail>()
            var thumbnailBuilder: Thumbnail.Builder? = null
            // Base against which relative cue URLs are resolved in parseCue; toURL throws for a
            // non-absolute URI, which the catch below turns into an empty result.
            val referenceUrl = uri.toURL()

            // fetches data from source or cache
            val dataSpec = DataSpec.Builder()
                .setUri(uri.toUri())
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build()
            val dataSource = dataSourceFactory.createDataSource()
            val inputStream = DataSourceInputStream(dataSource, dataSpec)
            inputStream.open()

            // Resolution order is explicit track type, then Content-Type header, then file
            // extension; the headers are read after open() so the response is available.
            val mimeType = mimeType
                ?: inferMimeTypeFromHeaders(dataSource.responseHeaders)
                ?: inferMimeTypeFromUri(uri)

            // The whole body is held in memory, and the stream is closed even if reading throws.
            var byteArray: ByteArray? = try {
                Util.toByteArray(inputStream)
            } finally {
                Util.closeQuietly(inputStream)
            }

            val format = Format.Builder()
                .setSampleMimeType(mimeType?.toString() ?: "text/x-unknown")
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .setId("thumbnails")
                .build()
            // A type the factory cannot decode throws IllegalArgumentException here, which ends in
            // ThumbnailPropertyEmpty.
            require(decoderFactory.supportsFormat(format)) { "Unsupported format $mimeType" }
            decoder = decoderFactory.createDecoder(format)

            // decoded ends the loop once the end-of-stream output arrives, lastPosition holds the
            // last event time handled, and inputQueued stops input after the end-of-stream buffer
            // is queued.
            var decoded = false
            var lastPosition = C.TIME_UNSET
            var inputQueued = false

            while (!decoded) {
                decoder.setPositionUs(lastPosition)

                val subtitle = decoder.dequeueOutputBuffer()
                if (subtitle != null) {
                    if (subtitle.isEndOfStream) {
                        decoded = true
                        // The still-open entry is closed with its end set to the last event time
                        // seen.
                        thumbnailBuilder?.let {
                            it.setEnd(getPresentationTime(lastPosition))
                            thumbnails.add(it.build())
                        }
                        thumbnailBuilder = null
                    } else {
                        // Each new event time closes the open entry at that time and opens a new
                        // one from the first cue with non-empty text. Example: events at 0 s and 5
                        // s with URLs A and B, then an event at 10 s with no cue, give A over
                        // 0–5000 ms and B over 5000–10000 ms, with nothing opened at 10 s. Times
                        // equal to lastPosition are skipped.
                        val n = subtitle.eventTimeCount
                        for (i in 0 until n) {
                            val timeUs = subtitle.getEventTime(i)
                            if (timeUs != lastPosition) {
                                val cues = subtitle.getCues(timeUs)
                                val url = cues.firstOrNull { !it.text.isNullOrEmpty() }?.text?.toString()
                                thumbnailBuilder?.let {
                                    it.setEnd(getPresentationTime(timeUs))
                                    thumbnails.add(it.build())
                                }
                                thumbnailBuilder = url?.let { parseCue(timeUs, referenceUrl, url) }
                                lastPosition = timeUs
                            }
                        }
                    }
                    // Output buffers go back to the decoder after their cues are read.
                    subtitle.release()
                }

                // The first free input buffer carries the whole file at time 0, and byteArray is
                // then cleared. The next free buffer carries only the end-of-stream flag, and
                // after that no more input is queued.
                if (!inputQueued) {
                    val inputBuffer = decoder.dequeueInputBuffer()
                    if (inputBuffer != null) {
                        if (byteArray != null) {
                            inputBuffer.apply {
                                timeUs = 0
                                addFlag(C.BUFFER_FLAG_KEY_FRAME)
                                ensureSpaceForWrite(byteArray.size)
                                data?.put(byteArray)
                                flip()
                            }
                            decoder.queueInputBuffer(inputBuffer)
                            byteArray = null
                        } else {
                            inputBuffer.apply {
                                timeUs = 0
                                addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                                flip()
                            }
                            decoder.queueInputBuffer(inputBuffer)
                            inputQueued = true
                        }
                    }
                }
            }

            decoder.release()

            return ThumbnailPropertyStatic(thumbnails)
        } catch (e: Exception) {
            decoder?.release()
            logger.e("Failed to load thumbnails from $uri", e)
        }
        return ThumbnailPropertyEmpty
    }

    /**
     * Only the first Content-Type value is used; generic types return null so that the URI
     * extension decides.
     */
    private fun inferMimeTypeFromHeaders(headers: Map<String, List<String>>): MimeType? =
        headers["Content-Type"]
            ?.firstOrNull()
            ?.takeIf { it != "text/plain" && it != "application/octet-stream" && it != "binary/octet-stream" }
            ?.let { MimeType.parse(it) }

    /**
     * Matching is case-sensitive on the path, and .xml is treated as TTML.
     */
    private fun inferMimeTypeFromUri(uri: URI): MimeType? =
        when {
            uri.path.endsWith(".vtt") -> SubtitleVtt.mimeType
            uri.path.endsWith(".srt") -> SubtitleSrt.mimeType
            uri.path.endsWith(".ttml") -> SubtitleTtml.mimeType
            uri.path.endsWith(".xml") -> SubtitleTtml.mimeType
            else -> null
        }

    /**
     * Converts microseconds to milliseconds, e.g. 5_000_000 µs gives 5000.0.
     */
    private fun getPresentationTime(positionUs: Long): Double =
        Util.usToMs(positionUs).toDouble()

    private fun parseCue(
        startPositionUs: Long,
        referenceUrl: URL,
        cue: CharSequence?,
    ): Thumbnail.Builder? {
        val thumbnailUrl = cue?.toString()
        if (!thumbnailUrl.isNullOrEmpty()) {
            val builder = Thumbnail.Builder()

            val url = URL(referenceUrl, thumbnailUrl)
            builder.setUrl(URI(url.protocol, url.authority, url.path, url.query, null))
            builder.setStart(getPresentationTime(startPositionUs))

            // The fragment is split on '&' and only the first xywh= part is used; fewer than four
            // numbers leave the remaining fields null, and a non-integer throws
            // NumberFormatException.
            url.ref
                ?.split('&')
                ?.firstNotNullOfOrNull { it.takeIf { it.startsWith("xywh=") } }
                ?.removePrefix("xywh=")
                ?.split(',')
                ?.map { it.toInt() }
                ?.also {
                    builder.apply {
                        setX(it.getOrNull(0))
                        setY(it.getOrNull(1))
                        setWidth(it.getOrNull(2))
                        setHeight(it.getOrNull(3))
                    }
                }

            return builder
        }
        return null
    }

    class Provider(
        private val authorizedDataSourceProvider: AuthorizedDataSourceProvider,
        private val decoderFactory: SubtitleDecoderFactory,
    ) : ThumbnailPropertyProvider {
        /**
         * Returns null when the source has no THUMBNAILS text track or that track has no URL.
         */
        override fun build(source: Source): ThumbnailPropertyBase? {
            val track = source.textTracks
                .firstOrNull { it.kind == TrackKind.THUMBNAILS }
                ?: return null

            val uri = track.url ?: return null
            val dataSourceFactory = authorizedDataSourceProvider.buildDataSourceFactory(source.authorization)

            return ThumbnailPropertySubtitles(uri, track.mimeType, dataSourceFactory, decoderFactory)
        }
    }
}
