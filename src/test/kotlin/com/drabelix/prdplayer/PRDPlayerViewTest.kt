/*
 * Builds the React Native PRDPlayerView on Robolectric, with a React context whose bridge instance
 * is a dynamic proxy. The first test checks that initialize creates the named engine's player with
 * the view's props, plays, lays out and reports state events. It also checks that destroy detaches
 * the player and silences further events. The second test checks the errors initialize throws for
 * an unset and an unknown engine.
 */
package com.drabelix.prdplayer

import android.app.Activity
import android.os.Looper
import com.drabelix.player.base.BackgroundMode
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.StateEvent
import com.drabelix.player.base.resetDecoders
import com.drabelix.player.base.sampleSource
import com.drabelix.player.base.waitFor
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.soloader.SoLoader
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
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PRDPlayerViewTest {
    @Before
    fun setUp() = resetDecoders()

    /**
     * What React Native's host hands a context: an instance whose JS modules and queues answer.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> host(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when {
            // A module lookup answers with another proxy of the requested interface, so calls on
            // it also succeed.
            method.name == "getJSModule" -> host(args[0] as Class<*>)
            // Identity-based hashCode and equals let the proxy be used as a map key and be
            // compared.
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args[0]
            // Boolean methods answer false because a proxy returning null for a primitive return
            // type throws.
            method.returnType == Boolean::class.javaPrimitiveType -> false
            // Methods returning an interface get a fresh proxy too; anything else gets null.
            method.returnType.isInterface -> host(method.returnType)
            else -> null
        }
    } as T

    private fun createView(): PRDPlayerView {
        SoLoader.setInTestMode()
        val app = RuntimeEnvironment.getApplication()
        // The proxied instance stands in for the bridge, so JS module lookups through this context
        // get proxies.
        val reactContext = ReactApplicationContext(app).apply { initializeWithInstance(host(CatalystInstance::class.java)) }
        return PRDPlayerView(ThemedReactContext(reactContext, app))
    }

    @Test
    fun playsTheNamedEngineWithTheViewsProps() = runBlocking {
        val view = createView()
        val source = sampleSource()
        val stateEvents = mutableListOf<StateEvent>()
        Robolectric.setupActivity(Activity::class.java).setContentView(view)
        view.engine = "exoplayer"
        view.source = source
        view.autoPlay = true
        // With CURRENT_TIME, a start position of 1000 means playback is expected to begin at or
        // after 1000 ms.
        view.startPosition = 1000.0
        view.startPositionType = SeekType.CURRENT_TIME
        view.continueInBackgroundMode = BackgroundMode.CONTINUE
        view.onStateEvent = EventListener { stateEvents += it as StateEvent }

        view.initialize()
        val player = view.player!!
        assertEquals(source, player.source)
        assertTrue(player.autoPlay)
        assertEquals(SeekType.CURRENT_TIME, player.startPositionType)
        assertEquals(BackgroundMode.CONTINUE, player.continueInBackgroundMode)
        var layoutRequestedAtLoadedData = false
        // Records whether a layout was pending when loadeddata fired; once the main looper is
        // drained, that layout is expected to have run.
        player.addEventListener("loadeddata") { layoutRequestedAtLoadedData = view.isLayoutRequested }
        player.waitFor { player.state.playing }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.state.currentTime >= 1000.0)
        assertTrue(stateEvents.isNotEmpty())
        assertTrue(layoutRequestedAtLoadedData && !view.isLayoutRequested)
        assertEquals(1, view.childCount)

        view.destroy()
        val heard = stateEvents.size
        assertNull(view.player)
        assertEquals(0, view.childCount)
        assertNull(player.state.source)
        // A listener added after destroy, plus a second of main-thread time, must bring no further
        // state events.
        player.addEventListener("", EventListener {})
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(heard, stateEvents.size)
        assertEquals("loadeddata", com.drabelix.player.base.Event.makeEventName(LoadedDataEvent::class.java))
    }

    @Test
    fun failsWithoutAKnownEngine() {
        val view = createView()
        // initialize suspends, so it runs in runBlocking inside runCatching to capture its
        // exception.
        val notSet = runCatching { runBlocking { view.initialize() } }.exceptionOrNull()
        assertEquals("Engine not set", notSet?.message)
        view.engine = "unknown"
        val notRegistered = runCatching { runBlocking { view.initialize() } }.exceptionOrNull()
        assertEquals("Engine not registered", notRegistered?.message)
    }
}
