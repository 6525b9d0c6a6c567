/*
 * Shows text about a player by handing all state handling to a PlayerTextPresenter, which sends
 * each new text back through the inner adapter to setText. At construction, the
 * playerTextExtractor styled attribute is first tried as a class name created by reflection, and
 * otherwise used as a property name for PlayerTextExtractorParsing. Attaching to a window gives
 * the presenter the provider that findPlayerUiContextProvider returns, and detaching clears it.
 */
package com.drabelix.player.controls

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerState
import java.lang.reflect.Constructor

/**
 * [TextView] extension that collects state from a [PlayerBase] and displays it.
 *
 * It has to be supplied with an object of type [PlayerTextExtractor]. This object contains the
 * logic for retrieving text from the given [PlayerState].
 */
open class PlayerText : AppCompatTextView, PlayerTextPublicView {
    override var playerTextExtractor: PlayerTextExtractor?
        get() = presenter.playerTextExtractor
        set(value) { presenter.playerTextExtractor = value }

    override var player: PlayerBase?
        get() = presenter.player
        set(value) { presenter.player = value }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
            : super(context, attrs, defStyleAttr) {
        // No player is attached in a layout preview, so the presenter uses an EditModePlayer as
        // its fallback state.
        if (isInEditMode) { presenter.fallbackPlayerState = EditModePlayer(context, attrs, defStyleAttr) }
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.PlayerText, defStyleAttr, defStyleRes)
        val extractorString = arr.getString(R.styleable.PlayerText_playerTextExtractor)
        if (null != extractorString && extractorString.isNotEmpty()) {
            // When no class can be created, the string is treated as a property: "duration"
            // becomes a call to getDuration on the state, or shows as literal text if no such
            // getter exists.
            presenter.playerTextExtractor = createService(PlayerTextExtractor::class.java, extractorString, context, attrs, defStyleAttr, defStyleRes)
                ?: PlayerTextExtractorParsing(extractorString)
        }
        arr.recycle()
        presenter.initialize()
    }

    private fun <T> createService(serviceClass: Class<T>, className: String, context: Context,
                                          attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): T? {
        var instance: T? = null
        if (className.isNotEmpty()){
            try {
                // ".MyExtractor" gets the app package as its prefix, "MyExtractor" with no dot is
                // looked up in this package, and any other dotted name is used as given.
                val fullClassName =
                        if (className.startsWith('.')) { context.packageName + className }
                        else if (className.indexOf('.') < 0) { "com.drabelix.player.controls.$className" }
                        else { className }

                val classLoader = if (this@PlayerText.isInEditMode) this@PlayerText::class.java.classLoader else context.classLoader
                // asSubclass throws ClassCastException for a class that is not the requested type,
                // which is caught below and leaves the result null.
                val clazz : Class<out T> = Class.forName(fullClassName, false, classLoader).asSubclass(serviceClass)
                val found = findConstructor(clazz)
                if (found != null) {
                    val (ctor, constructorParameterCount) = found
                    ctor.isAccessible = true
                    // Arguments are cut to the chosen constructor's length: a count of 2 passes
                    // only context and attrs.
                    val args = arrayOf<Any?>(context, attrs, defStyleAttr, defStyleRes).copyOfRange(0, constructorParameterCount)
                    instance = ctor.newInstance(*args)
                }
            }
            catch (_: ClassNotFoundException) {}
            catch (_: ClassCastException) {}
            catch (_: NoSuchMethodException) {}
        }

        return instance
    }

    private fun <T> findConstructor(clazz: Class<out T>): Pair<Constructor<out T>, Int>? {
        val signature = arrayOf(Context::class.java, AttributeSet::class.java, Int::class.java, Int::class.java)
        // Tries the longest public signature first and ends with the no-argument constructor at i
        // = 0.
        for (i in signature.size downTo 0){
            try { return Pair(clazz.getConstructor(*signature.copyOfRange(0, i)), i) } catch (_: NoSuchMethodException) {}
        }
        return null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.contextProvider = findPlayerUiContextProvider(this)
    }

    override fun onDetachedFromWindow() {
        // Clearing the provider makes the presenter stop observing its context LiveData before the
        // view leaves the window.
        presenter.contextProvider = null
        super.onDetachedFromWindow()
    }

    /**
     * Forces the displayed text to be extracted again from the current state.
     */
    protected fun invalidateState() { presenter.invalidateState() }

    /**
     * Forwards the text produced by the [PlayerTextPresenter] to this view.
     */
    private inner class InternalView : PlayerTextInternalView {
        public override fun setText(text: String?) { this@PlayerText.setText(text) }
    }

    /**
     * Initialized after the superclass constructor but before the constructor body runs, so the
     * body can use it.
     */
    private val presenter = PlayerTextPresenter(InternalView())
}
