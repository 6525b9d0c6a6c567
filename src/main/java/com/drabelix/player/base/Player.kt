/*
 * Shared contracts of the library: a logger under a fixed tag, the link between controls and a
 * player, time and player factories, and the background playback session. A PlaybackSession hands
 * itself to a ServiceFactory, which runs the foreground service that shows the session's
 * notification. A PlayerNotificationBuilder answers what that notification contains and whether it
 * must or may show.
 */
package com.drabelix.player.base

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import java.net.URI

/**
 * Logs under the library's tag.
 */
class Logger(val packageName: String) {
    /**
     * A throwable, when given, is logged with its stack trace; null logs the message alone.
     */
    fun e(message: String, throwable: Throwable? = null) {
        Log.e(packageName, message, throwable)
    }
}

/**
 * One logger shared across the module, tagged with the package name.
 */
internal val logger = Logger("com.drabelix.player")

/**
 * Anything that shows or controls a player.
 */
interface PlayerControls {
    var player: PlayerBase?
}

/**
 * A fun interface, so a lambda can supply the clock, as a test clock would.
 */
fun interface TimeProvider {
    fun currentTimeMillis(): Long
}

fun interface PlayerFactory {
    fun createPlayer(context: Context): PlayerBase
}

/**
 * Keeps a player going in the background, with a notification and a media session.
 */
interface PlaybackSession {
    val player: PlayerBase
    val notificationId: Int
    fun createNotificationChannel()
    fun buildNotification(): Notification
    fun release()

    /**
     * Runs the service that holds the session's notification in the foreground.
     */
    interface ServiceFactory {
        fun setSession(session: PlaybackSession?)
        fun startService(context: Context)
        fun stopService(context: Context)
    }
}

/**
 * What the background notification shows, and when.
 */
interface PlayerNotificationBuilder {
    val notificationId: Int
    val channelId: String
    val notificationIcon: Int
    val posterWidth: Int
    val posterHeight: Int
    fun createNotificationChannel(): NotificationChannelCompat
    /**
     * Must show only where it can show; canShowNotification is the wider test.
     */
    fun mustShowNotification(player: PlayerBase): Boolean
    fun canShowNotification(player: PlayerBase): Boolean
    fun buildAction(builder: NotificationCompat.Builder, action: String, intent: PendingIntent): NotificationCompat.Action?
    fun buildCompactActions(builder: NotificationCompat.Builder, actions: List<String>): List<Int>
    fun buildStyle(style: MediaStyle)
    fun buildNotification(builder: NotificationCompat.Builder, player: PlayerBase, poster: Bitmap?)
    fun extractPoster(source: Source): URI?
    fun extractTitle(source: Source): String?
    fun extractArtist(source: Source): String?
}
