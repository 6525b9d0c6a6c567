/*
 * Keeps background playback alive through a foreground service and fills the default notification.
 * PlaybackServiceFactory keeps the current session in a process-wide object. The service reads
 * that session on start, and either stops itself when none is set or creates the channel and goes
 * to the foreground with the session's notification, so setSession must come before startService.
 * PlayerNotificationBuilderDefault decides when the notification shows and supplies its actions,
 * style and text from the source.
 */
package com.drabelix.player.base

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.drabelix.player.controls.R
import java.net.URI

/**
 * Holds the playback session's notification in the foreground while it shows.
 */
class PlaybackService : Service() {
    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = PlaybackServiceFactory.session
        // Without a session there is nothing to show, so the service ends without going to the
        // foreground.
        if (session == null) {
            stopSelf()
        } else {
            session.createNotificationChannel()
            startForeground(session.notificationId, session.buildNotification())
        }
        // Not recreated after the process is killed; the session held in memory would be gone by
        // then anyway.
        return START_NOT_STICKY
    }
}

/**
 * Starts and stops [PlaybackService] for the session it is given.
 */
object PlaybackServiceFactory : PlaybackSession.ServiceFactory {
    var session: PlaybackSession? = null
        private set
    /**
     * Guards both calls: repeated starts send one intent until a stop, and a stop without a start
     * does nothing.
     */
    private var started = false

    override fun setSession(session: PlaybackSession?) {
        this.session = session
    }

    override fun startService(context: Context) {
        if (started) return
        started = true
        ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
    }

    override fun stopService(context: Context) {
        if (!started) return
        started = false
        context.stopService(Intent(context, PlaybackService::class.java))
    }
}

/**
 * The library's notification: shown while a source plays on in the background, kept while it is
 * paused, with the source's title, description and first poster.
 */
class PlayerNotificationBuilderDefault(private val context: Context) : PlayerNotificationBuilder {
    /**
     * A fixed id and channel, used alike by the service's startForeground and by the session.
     */
    override val notificationId = 24_001
    override val channelId = "com.drabelix.player.playback"
    override val notificationIcon = R.drawable.player24i_notification
    override val posterWidth = 256
    override val posterHeight = 144

    /**
     * Low importance gives a notification without sound.
     */
    override fun createNotificationChannel(): NotificationChannelCompat =
        NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.player24i_notification_channel))
            .build()

    /**
     * A notification can show when background mode is not PAUSE and a source is set, and must show
     * only while that source is also not paused. So CONTINUE with a paused source can show but
     * need not.
     */
    override fun mustShowNotification(player: PlayerBase) = canShowNotification(player) && !player.state.paused

    override fun canShowNotification(player: PlayerBase) =
        player.continueInBackgroundMode != BackgroundMode.PAUSE && player.state.source != null

    override fun buildAction(builder: NotificationCompat.Builder, action: String, intent: PendingIntent): NotificationCompat.Action? {
        // Any action other than these four yields null, and no button is made for it.
        val (icon, label) = when (action) {
            PlaybackSessionDefault.ACTION_PLAY -> R.drawable.player24i_play to R.string.player24i_play
            PlaybackSessionDefault.ACTION_PAUSE -> R.drawable.player24i_pause to R.string.player24i_pause
            PlaybackSessionDefault.ACTION_STOP -> R.drawable.player24i_stop to R.string.player24i_stop
            PlaybackSessionDefault.ACTION_CLOSE -> R.drawable.player24i_close to R.string.player24i_close
            else -> return null
        }
        return NotificationCompat.Action(icon, context.getString(label), intent)
    }

    /**
     * The first three action indices, which is the most MediaStyle's compact view shows: four
     * actions give [0, 1, 2].
     */
    override fun buildCompactActions(builder: NotificationCompat.Builder, actions: List<String>): List<Int> = actions.indices.take(3)

    override fun buildStyle(style: MediaStyle) {
        style.setShowCancelButton(true)
    }

    override fun buildNotification(builder: NotificationCompat.Builder, player: PlayerBase, poster: Bitmap?) {
    }

    /**
     * Null when the source has no posters or its first poster has no URL.
     */
    override fun extractPoster(source: Source): URI? = source.posters.firstOrNull()?.url

    override fun extractTitle(source: Source): String? = source.metadata?.title

    /**
     * The metadata description stands in as the artist line.
     */
    override fun extractArtist(source: Source): String? = source.metadata?.description
}
