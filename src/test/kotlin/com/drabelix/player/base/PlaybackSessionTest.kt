/*
 * Drives background playback end to end under Robolectric. A player in CONTINUE mode starts
 * PlaybackService and posts a notification, and both the notification's actions and the media
 * session's callback steer the player. Destroying the player tears the session down. Two further
 * cases check the live-stream pause rule on a fake player and show that, without a background
 * mode, no session appears and hiding the window pauses.
 */
package com.drabelix.player.base

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.drabelix.player.controls.EditModePlayer
import com.drabelix.player.controls.R
import com.drabelix.player.exoplayer.PlayerExoPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Assumes the session's builder uses the same id as a newly made default builder; if the id
     * differed per instance, notification() would find nothing.
     */
    private val notificationId = PlayerNotificationBuilderDefault(app).notificationId

    @Before
    fun setUp() = resetDecoders()

    private fun notification(): Notification? = notifications.getNotification(notificationId)

    private fun actions() = notification()!!.actions.map { it.title.toString() }

    /**
     * Runs main-looper work queued within 50 ms, which is enough for a sent PendingIntent to reach
     * the player before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    @Test
    fun playsOnInTheBackgroundWithANotificationAndAMediaSession() = runBlocking {
        // A 32x18 solid blue PNG is served as the poster. Waiting for the large icon proves it was
        // downloaded and placed in the notification.
        val poster = ByteArrayOutputStream().also { Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = httpServer("/poster.png" to { it.reply(200, poster, "image/png") })
        val player = PlayerExoPlayer(app)
        try {
            player.continueInBackgroundMode = BackgroundMode.CONTINUE
            player.autoPlay = true
            player.source = sampleSource {
                metadata = SourceMetadata.Builder().apply { title = "Sample"; description = "Test card" }.build()
                posters += SourcePoster.Builder().apply { url = URI("${server.base}/poster.png") }.build()
            }
            player.initializePlayer()
            player.waitFor { notification()?.getLargeIcon() != null }
            assertEquals("Sample", NotificationCompat.getContentTitle(notification()!!))
            // While playing, the first action is Pause and the second is Close, so actions[0]
            // below pauses and actions[1] closes.
            assertEquals(listOf("Pause", "Close"), actions())

            val started = shadowOf(app).nextStartedService
            assertEquals(PlaybackService::class.java.name, started.component?.className)
            // Builds the service from the very intent that was started and runs onStartCommand,
            // then checks that it went foreground with the player's notification id.
            val service = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1).get()
            assertEquals(notificationId, shadowOf(service).lastForegroundNotificationId)

            notification()!!.actions[0].actionIntent.send()
            idle()
            assertTrue(player.state.paused)
            assertEquals(listOf("Play", "Close"), actions())

            // The session's own callback, as a media button or controller reaches it.
            val buttons = mediaButtons(PlaybackServiceFactory.session!!)
            buttons.onPlay()
            assertTrue(!player.state.paused)
            buttons.onPause()
            // Seeking while paused must leave the player paused and put currentTime at 1000 ms,
            // within 1 ms.
            buttons.onSeekTo(1000)
            assertTrue(player.state.paused)
            assertEquals(1000.0, player.state.currentTime, 1.0)
            buttons.onFastForward()
            // On the 4 s sample, the assertions expect fast-forward from 1 s to reach the end and
            // rewind from there to reach 0.
            assertEquals(player.state.duration, player.state.currentTime, 1.0)
            buttons.onRewind()
            assertEquals(0.0, player.state.currentTime, 1.0)

            // Close must unload the source, remove the notification and stop the service.
            notification()!!.actions[1].actionIntent.send()
            idle()
            assertNull(player.state.source)
            assertNull(notification())
            assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        } finally {
            player.destroy()
            server.stop(0)
        }
        // This is checked after the finally block: destroying the player must also release the
        // session the factory held.
        assertNull(PlaybackServiceFactory.session)
    }

    /**
     * Reads the private mediaCallback field by reflection so tests can call the session's callback
     * directly. Renaming that field breaks every test that uses this helper.
     */
    private fun mediaButtons(session: PlaybackSession) =
        PlaybackSessionDefault::class.java.getDeclaredField("mediaCallback").apply { isAccessible = true }.get(session) as MediaSessionCompat.Callback

    @Test
    fun aControllersPauseStopsOnlyALiveStreamWithoutASeekableRange() {
        // Live states are built from edit-mode attributes. seekableEnd 0 gives no seekable range,
        // so pause must stop; 64000 gives a range, so pause must pause. calls therefore records
        // stop, then pause.
        fun live(seekableEnd: Int) = EditModePlayer(app, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.player24i_live, "true").addAttribute(R.attr.player24i_seekableEnd, seekableEnd.toString()).build())
        val player = FakePlayer(live(seekableEnd = 0))
        val session = PlaybackSessionDefault(app, player, PlayerNotificationBuilderDefault(app), PlaybackServiceFactory)
        mediaButtons(session).onPause()
        player.fakeState = live(seekableEnd = 64_000)
        mediaButtons(session).onPause()
        assertEquals(listOf("stop", "pause"), player.calls)
        session.release()
    }

    @Test
    fun pausesInTheBackgroundWithoutASession() = runBlocking {
        val player = PlayerExoPlayer(app)
        player.source = sampleSource()
        player.autoPlay = true
        player.initializePlayer()
        player.waitFor { player.state.playing }
        // With no background mode set, playing alone creates neither a session nor a notification.
        assertNull(PlaybackServiceFactory.session)
        assertNull(notification())

        val view = PlayerView(app)
        view.playerFactory = PlayerFactory { player }
        // Hiding the window of a view whose factory returns this player pauses it. Clearing
        // playerFactory afterwards detaches the view.
        view.dispatchWindowVisibilityChanged(android.view.View.GONE)
        assertTrue(player.state.paused)
        view.playerFactory = null
    }
}
