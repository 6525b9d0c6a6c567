/*
 * Plays a media file through a React Native player view under Robolectric with native graphics,
 * with the library's controls laid over it. The test drives a fake clock, clicks the controls,
 * prints what they show and saves a screenshot. host() builds dynamic proxies that answer for the
 * React Native instance, and run() advances the main looper in 10 ms steps while the playback
 * thread catches up. The wiring has a required order: engine, autoPlay, source and listener are
 * set before initialize(), the player is read after it, and only then are the controls given that
 * player.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.Source
import com.drabelix.player.base.StateEvent
import com.drabelix.player.controls.PlayerActionButton
import com.drabelix.player.controls.PlayerControlsView
import com.drabelix.player.controls.PlayerText
import com.drabelix.player.controls.R
import com.drabelix.player.controls.Timeline
import com.drabelix.prdplayer.PRDPlayerView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The library at work: a React Native player view with the library's controls beside it, as a
 * React Native host would run it. `-Dmedia=FILE` names the media to play.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerExample {
    /** React Native's part: an instance whose JS modules and queues answer. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> host(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when {
            // A JS module request gets another proxy of the asked-for class, so calls on modules
            // go nowhere but still answer.
            method.name == "getJSModule" -> host(args[0] as Class<*>)
            // hashCode and equals work by identity, so a proxy can sit in hash maps and sets and
            // be compared.
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args[0]
            // Boolean methods answer false, because a proxy that returns null for a primitive
            // return type throws NullPointerException.
            method.returnType == Boolean::class.javaPrimitiveType -> false
            // Methods returning an interface get a proxy of it, so chains of getters through the
            // instance never meet null.
            method.returnType.isInterface -> host(method.returnType)
            else -> null
        }
    } as T

    /** Lets the fake clock run for the given time, a step at a time, as playback goes on. */
    private fun run(ms: Long) {
        // Null until the engine has started its playback thread; the loop below then only steps
        // the main looper.
        val playback = ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "ExoPlayer:Playback" }?.let { shadowOf(it) }
        // One step per 10 ms: run(2_000) takes 200 steps and run(100) takes 10, and a remainder
        // under 10 ms is dropped, so run(25) takes 2.
        repeat((ms / 10).toInt()) {
            // Waits until the playback thread has drained its queue, so each main-looper step sees
            // everything that thread has posted.
            while (playback != null && !playback.isIdle) Thread.yield()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun run() = runBlocking {
        // An absent or empty property falls back to example/sample.mp4, resolved against the
        // working directory.
        val media = File(System.getProperty("media")?.takeIf { it.isNotEmpty() } ?: "example/sample.mp4").absoluteFile
        SoLoader.setInTestMode()
        // The theme is set on the activity before any view is inflated from it.
        val activity = Robolectric.setupActivity(Activity::class.java).apply { setTheme(androidx.appcompat.R.style.Theme_AppCompat) }
        val reactContext = ReactApplicationContext(activity).apply { initializeWithInstance(host(CatalystInstance::class.java)) }

        val playerView = PRDPlayerView(ThemedReactContext(reactContext, activity))
        // Inflated without a parent, so the controls take the frame's default full-size layout
        // when added.
        val controls = LayoutInflater.from(activity).inflate(R.layout.player24i_controls, null) as PlayerControlsView
        activity.setContentView(FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView)
            // Added after the player view, so the controls draw above the video.
            addView(controls)
        })

        val stateEvents = mutableListOf<Event>()
        // All of these must be set before initialize(), which reads them.
        playerView.engine = "exoplayer"
        playerView.autoPlay = true
        playerView.source = Source.Builder().apply { url = media.toURI() }.build()
        playerView.onStateEvent = EventListener { stateEvents += it }
        playerView.initialize()
        // Only non-null once initialize() has run.
        val player = playerView.player!!
        controls.player = player

        val playPause = controls.findViewById<PlayerActionButton>(R.id.player24i_play_pause)!!
        val seekForward = controls.findViewById<PlayerActionButton>(R.id.player24i_seek_forward)!!
        val remaining = controls.findViewById<PlayerText>(R.id.player24i_remaining_time)!!
        val timeline = controls.findViewById<Timeline>(R.id.player24i_timeline)!!
        fun show(step: String) {
            // Uses the last state event heard, and falls back to the player's own state when none
            // has arrived yet.
            val state = (stateEvents.lastOrNull() as? StateEvent)?.state ?: player.state
            println("$step: time ${state.currentTime.toLong()} ms of ${state.duration.toLong()} ms, paused ${state.paused}")
            println("  play/pause button \"${playPause.label}\", seek forward ${if (seekForward.isEnabled) "enabled" else "disabled"}")
            // The thumb's midpoint as a fraction of the timeline width: a thumb from 100 to 140 on
            // a 600 px timeline prints 0.20.
            println("  remaining time \"${remaining.text}\", timeline thumb at %.2f".format((timeline.thumbLeft + timeline.thumbRight) / 2.0 / timeline.width))
            println("  state events heard: ${stateEvents.size}")
        }

        println("Playing ${media.name}")
        run(2_000)
        show("After 2 s")
        // Clicks act at once; show() then reports whatever events they caused.
        playPause.performClick()
        show("Paused")
        seekForward.performClick()
        // Gives the seek 100 ms of clock time to land before the controls are read.
        run(100)
        show("Seeked forward")

        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must have been laid out
        // by now.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        val screenshot = File("target/example.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.path}")
        playerView.destroy()
        // The controls stay visible after the player is destroyed.
        check(controls.visibility == View.VISIBLE)
    }
}
