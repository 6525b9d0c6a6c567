/*
 * Connects a PlayerBase to Android's media surfaces: an ongoing media-style notification, a
 * MediaSessionCompat, and a broadcast receiver for the notification's buttons. Player events call
 * invalidate, which asks notificationBuilder whether to show, tear down or just refresh the
 * notification and session state. Notification buttons come back as broadcasts routed to
 * onReceiveAction, while session commands arrive through MediaSessionCallback, and both end up
 * driving the player. Poster art loads asynchronously through Glide into NotificationPosterTarget,
 * which stores the bitmap and calls invalidate again. release must be called to remove the
 * listeners, stop the service, unregister the receiver and free the session.
 */
package com.drabelix.player.base

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.net.URI
import kotlin.math.roundToLong

/**
 * The constructor registers this session with serviceFactory and subscribes to player events, so
 * creating an instance can immediately post a notification through the final invalidate in init.
 */
open class PlaybackSessionDefault(
    protected val context: Context,
    override val player: PlayerBase,
    protected val notificationBuilder: PlayerNotificationBuilder,
    protected val serviceFactory: PlaybackSession.ServiceFactory
) : PlaybackSession {
    /**
     * Each string is used both as a broadcast Intent action and as the action name handed to
     * notificationBuilder.buildAction and buildCompactActions.
     */
    companion object {
        const val ACTION_CLOSE = "com.drabelix.player.action.CLOSE"
        const val ACTION_PLAY = "com.drabelix.player.action.PLAY"
        const val ACTION_PAUSE = "com.drabelix.player.action.PAUSE"
        const val ACTION_STOP = "com.drabelix.player.action.STOP"
    }

    protected val notificationManager: NotificationManagerCompat =
        NotificationManagerCompat.from(context)
    protected val autoDispose: EventListenerDispose = EventListenerDispose()

    /**
     * Intents without an action are ignored; everything else goes to onReceiveAction, which
     * subclasses may override.
     */
    private val notificationActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            onReceiveAction(action)
        }
    }
    protected val notificationActionIntentFilter = IntentFilter().apply {
        addAction(ACTION_PLAY)
        addAction(ACTION_PAUSE)
        addAction(ACTION_STOP)
        addAction(ACTION_CLOSE)
    }
    /**
     * Guards registration so startReceiver and stopReceiver can be called repeatedly; Android's
     * unregisterReceiver throws if the receiver is not registered.
     */
    private var receiverRegistered = false

    protected val mediaSession: MediaSessionCompat =
        MediaSessionCompat(context, logger.packageName)
    protected val mediaCallback = MediaSessionCallback()
    /**
     * One builder is reused by every buildMediaState call, so any field not set again keeps its
     * previous value.
     */
    protected val mediaState: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder()

    /**
     * The poster cache is keyed by the last requested URI; posterBitmap stays null until Glide
     * delivers the image for that URI.
     */
    private var posterUri: URI? = null
    private var posterBitmap: Bitmap? = null
    private val glide: RequestManager = Glide.with(context)
    private val posterTarget: NotificationPosterTarget = NotificationPosterTarget()

    init {
        serviceFactory.setSession(this)

        // Each of the six listeners below just calls invalidate; every closeable goes into
        // autoDispose so release can detach them all at once.
        var listenerCloseable: EventListenerAutoCloseable<*>

        listenerCloseable =
            EventListenerAutoCloseable<PlayEvent>(player, Event.makeEventName(PlayEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(PlayEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable
        listenerCloseable =
            EventListenerAutoCloseable<PauseEvent>(player, Event.makeEventName(PauseEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(PauseEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable
        listenerCloseable =
            EventListenerAutoCloseable<LoadStartEvent>(player, Event.makeEventName(LoadStartEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(LoadStartEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable
        listenerCloseable =
            EventListenerAutoCloseable<PlayingEvent>(player, Event.makeEventName(PlayingEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(PlayingEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable
        listenerCloseable =
            EventListenerAutoCloseable<EmptiedEvent>(player, Event.makeEventName(EmptiedEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(EmptiedEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable
        listenerCloseable =
            EventListenerAutoCloseable<TimeUpdateEvent>(player, Event.makeEventName(TimeUpdateEvent::class.java)) {
                invalidate()
            }
        player.addEventListener(Event.makeEventName(TimeUpdateEvent::class.java), listenerCloseable)
        autoDispose += listenerCloseable

        mediaSession.setCallback(mediaCallback)
        mediaSession.setMediaButtonReceiver(null)
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC)

        // Syncs the notification and session with whatever state the player is already in when the
        // session is created.
        invalidate()
    }

    override val notificationId: Int
        get() = notificationBuilder.notificationId

    override fun createNotificationChannel() {
        notificationManager.createNotificationChannel(notificationBuilder.createNotificationChannel())
    }

    /**
     * Three outcomes: if the notification is required, it is built and posted, the service and
     * receiver are started and the session is activated; if it cannot be shown, all of that is
     * torn down; otherwise notification and session are only refreshed while the session is still
     * active, so a notification that was never shown is not created here.
     */
    fun invalidate() {
        if (notificationBuilder.mustShowNotification(player)) {
            val notification = buildNotification()

            serviceFactory.startService(context)
            startReceiver()
            // The channel is created before notify because Android 8 and later drops notifications
            // posted to a missing channel; creating an existing channel again has no effect.
            createNotificationChannel()
            notificationManager.notify(notificationBuilder.notificationId, notification)

            mediaSession.isActive = true
            mediaSession.setMetadata(buildMediaMetadata())
            mediaSession.setPlaybackState(buildMediaState())
        } else if (!notificationBuilder.canShowNotification(player)) {
            serviceFactory.stopService(context)
            stopReceiver()
            notificationManager.cancel(notificationBuilder.notificationId)
            mediaSession.isActive = false
        } else if (mediaSession.isActive) {
            val notification = buildNotification()
            notificationManager.notify(notificationBuilder.notificationId, notification)
            mediaSession.setMetadata(buildMediaMetadata())
            mediaSession.setPlaybackState(buildMediaState())
        }
    }

    /**
     * Title, artist and poster come from the player's current source; the poster can be null on
     * the first build while Glide loads it, and onResourceReady then rebuilds through invalidate.
     */
    override fun buildNotification(): Notification {
        val builder = NotificationCompat
            .Builder(context, notificationBuilder.channelId)
        val state = player.state
        val source = state.source
        val bitmap = getPosterBitmap(source)
        val title = getTitle(source)
        val artist = getArtist(source)
        val mediaStyle = MediaStyle()
            .setCancelButtonIntent(buildIntent(ACTION_CLOSE))
            .setMediaSession(mediaSession.sessionToken)
        builder.setOngoing(true)
        builder.setSilent(true)
        builder.setSmallIcon(notificationBuilder.notificationIcon)
        builder.setCategory(Notification.CATEGORY_PROGRESS)
        builder.priority = NotificationCompat.PRIORITY_LOW
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setLargeIcon(bitmap)
        builder.setContentTitle(title)
        builder.setContentText(artist)

        // buildAction may return null to hide an action, so displayedActions keeps only the ones
        // actually added; compact-view indices must point into that list, not into actions.
        val actions = buildActions()
        val displayedActions = mutableListOf<String>()
        actions.forEach { action ->
            val notifAction = notificationBuilder.buildAction(
                builder,
                action,
                buildIntent(action)
            )
            if (notifAction != null) {
                displayedActions += action
                builder.addAction(notifAction)
            }
        }

        val displayedIds = notificationBuilder.buildCompactActions(
            builder,
            displayedActions
        ).toIntArray()
        mediaStyle.setShowActionsInCompactView(*displayedIds)

        notificationBuilder.buildStyle(mediaStyle)
        builder.setStyle(mediaStyle)

        // notificationBuilder gets the last word and may override any setting made above.
        notificationBuilder.buildNotification(builder, player, bitmap)

        return builder.build()
    }

    /**
     * Produces one primary action followed by CLOSE. Paused gives [PLAY, CLOSE]; playing with a
     * non-empty seekable range gives [PAUSE, CLOSE]; playing with an empty range, as in a live
     * stream, gives [STOP, CLOSE].
     */
    protected fun buildActions(): List<String> {
        val state = player.state
        val actions = mutableListOf<String>()
        if (state.paused) {
            actions += ACTION_PLAY
        } else if (state.seekableRange.nonEmpty) {
            actions += ACTION_PAUSE
        } else {
            actions += ACTION_STOP
        }
        actions += ACTION_CLOSE
        return actions
    }

    /**
     * All actions share request code 1, but PendingIntents whose Intents differ in action are
     * distinct, so each button keeps its own intent. setPackage restricts delivery to this app's
     * receiver.
     */
    protected fun buildIntent(action: String): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
        return PendingIntent.getBroadcast(
            context,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * A null source or a missing poster URI returns null and leaves the cache untouched. A new URI
     * resets the bitmap and starts a load. The method returns posterBitmap rather than null
     * because a Glide memory-cache hit can call onResourceReady before into returns.
     */
    protected fun getPosterBitmap(source: Source?): Bitmap? {
        source ?: return null
        val uri = notificationBuilder.extractPoster(source) ?: return null
        if (posterUri == uri) {
            return posterBitmap
        }
        posterUri = uri
        posterBitmap = null
        glide
            .asBitmap()
            .load(GlideUrl(uri.toString()))
            .into(posterTarget)
        return posterBitmap
    }

    /**
     * Live streams report -1 because they have no fixed duration; otherwise the time is rounded,
     * for example 12345.6 becomes 12346, and is treated as milliseconds, as MediaMetadataCompat
     * expects.
     */
    protected fun getDuration(state: PlayerState): Long {
        if (!state.live) {
            return state.duration.roundToLong()
        }
        return -1L
    }

    protected fun getTitle(source: Source?): String? {
        source ?: return null
        return notificationBuilder.extractTitle(source)
    }

    protected fun getArtist(source: Source?): String? {
        source ?: return null
        return notificationBuilder.extractArtist(source)
    }

    /**
     * Unknown actions are ignored. CLOSE unloads the player instead of stopping it.
     */
    open fun onReceiveAction(action: String) {
        when (action) {
            ACTION_PLAY -> {
                player.play()
            }
            ACTION_PAUSE -> {
                player.pause()
            }
            ACTION_STOP -> {
                player.stop()
            }
            ACTION_CLOSE -> {
                player.unload()
            }
        }
    }

    protected open fun buildMediaMetadata(): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        val state = player.state
        val source = state.source
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle(source))
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtist(source))
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration(state))
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, getPosterBitmap(source))
        return builder.build()
    }

    /**
     * Play, pause and stop are always advertised, and seeking only when the seekable range is
     * non-empty. State precedence is error, then paused, then playing, then waiting or seeking as
     * buffering; a paused player with an error therefore reports STATE_ERROR.
     */
    protected open fun buildMediaState(): PlaybackStateCompat {
        val state = player.state
        val seekableRange = state.seekableRange
        val error = state.error
        var actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP
        if (seekableRange.nonEmpty) {
            actions = actions or
                PlaybackStateCompat.ACTION_SEEK_TO
        }
        mediaState.setActions(actions)
        val playbackState = if (error != null) {
            PlaybackStateCompat.STATE_ERROR
        } else if (state.paused) {
            PlaybackStateCompat.STATE_PAUSED
        } else if (state.playing) {
            PlaybackStateCompat.STATE_PLAYING
        } else if (state.waiting || state.seeking) {
            PlaybackStateCompat.STATE_BUFFERING
        } else {
            PlaybackStateCompat.STATE_NONE
        }
        val position = state.currentTime.roundToLong()
        // A rate of 0 while paused keeps controllers from extrapolating the position forward from
        // the reported one.
        val playbackRate = if (state.paused) {
            0.0F
        } else {
            state.playbackRate.toFloat()
        }
        mediaState.setState(playbackState, position, playbackRate)
        // The builder is shared across calls, so a state without an error clears the message.
        mediaState.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error?.message)
        return mediaState.build()
    }

    /**
     * Maps session commands onto player calls; times are handled in the same millisecond units as
     * the metadata duration.
     */
    protected inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            player.play()
        }

        override fun onPause() {
            // This matches buildActions: with no seekable range on a live stream, pausing becomes
            // a stop.
            if (player.live && player.seekableRange.empty) {
                player.stop()
            } else {
                player.pause()
            }
        }

        override fun onFastForward() {
            val state = player.state
            val seekableRange = state.seekableRange
            val current = state.currentTime
            // Jumps 10000 ahead, capped at the end of the seekable range; for example, 55000 with
            // an end of 60000 seeks to 60000.
            val next = current + 1000 * 10
            player.seek(next.coerceAtMost(seekableRange.end))
        }

        override fun onRewind() {
            val state = player.state
            val seekableRange = state.seekableRange
            val current = state.currentTime
            // Jumps 10000 back, floored at the start of the seekable range; for example, 3000 with
            // a start of 0 seeks to 0 instead of -7000.
            val next = current - 1000 * 10
            player.seek(next.coerceAtLeast(seekableRange.start))
        }

        override fun onStop() {
            // A session stop unloads the player, the same as ACTION_CLOSE, instead of calling
            // player.stop.
            player.unload()
        }

        override fun onSeekTo(pos: Long) {
            player.seek(pos.toDouble())
        }
    }

    /**
     * Sets the flag before registering; calling this again while already registered does nothing.
     */
    fun startReceiver() {
        if (receiverRegistered) {
            return
        }
        receiverRegistered = true
        context.registerReceiver(notificationActionReceiver, notificationActionIntentFilter)
    }

    fun stopReceiver() {
        if (!receiverRegistered) {
            return
        }
        receiverRegistered = false
        context.unregisterReceiver(notificationActionReceiver)
    }

    /**
     * Listeners are closed first so events fired while the player is destroyed no longer reach
     * invalidate. Clearing the Glide target cancels a pending poster load whose callback would
     * otherwise call invalidate after release. The session is released last.
     */
    override fun release() {
        autoDispose.close()
        player.destroy()
        serviceFactory.stopService(context)
        serviceFactory.setSession(null)
        stopReceiver()
        glide.clear(posterTarget)
        mediaSession.release()
    }

    /**
     * Only onResourceReady and onDestroy act. A failed load leaves posterBitmap null, so the
     * notification has no large icon. getSize reports the builder's fixed poster size, so Glide
     * decodes at that size without measuring a view.
     */
    protected inner class NotificationPosterTarget : Target<Bitmap> {
        override fun onLoadStarted(placeholder: Drawable?) {
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
        }

        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            posterBitmap = resource
            // Rebuilds the notification and metadata so the newly loaded poster appears.
            invalidate()
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun getSize(cb: SizeReadyCallback) {
            cb.onSizeReady(
                notificationBuilder.posterWidth,
                notificationBuilder.posterHeight
            )
        }

        override fun setRequest(request: Request?) {
            this.request = request
        }

        override fun getRequest(): Request? {
            return request
        }

        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun onStart() {
        }

        override fun onStop() {
        }

        override fun onDestroy() {
            // Clears only the bitmap; posterUri keeps its value.
            posterBitmap = null
        }

        /**
         * Backs setRequest and getRequest, which Glide uses to track, replace and cancel the load
         * bound to this target.
         */
        private var request: Request? = null
    }
}
