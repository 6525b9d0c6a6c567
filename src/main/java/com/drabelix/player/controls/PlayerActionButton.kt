/*
 * A button view that shows and runs whichever player action a PlayerActionButtonPresenter selects.
 * The presenter calls back through InternalView.setAction, and the current visuals provider turns
 * that action and its enabled flag into the icon, label, enabled state and visibility. The visuals
 * provider and the action source may be named as class names in XML attributes and are then built
 * by reflection. The presenter gets its action dispatcher and context provider only while the view
 * is attached, and they are cleared on detach.
 */
package com.drabelix.player.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerControls
import java.lang.reflect.Constructor

open class PlayerActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.player24i_buttonStyle,
    defStyleRes: Int = R.style.Base_Widget_Player24i_PlayerButton
) : PlayerButton(context, attrs, defStyleAttr, defStyleRes), PlayerControls {

    /**
     * Created in a field initializer, so it exists before init assigns visuals, whose setter reads
     * presenter.action.
     */
    private val presenter = PlayerActionButtonPresenter(InternalView())

    /**
     * Typesafe binding for player.
     */
    override var player: PlayerBase?
        get() = presenter.player
        set(value) {
            presenter.player = value
        }

    var actionSource: PlayerButtonActionSource?
        get() = presenter.actionSource
        set(value) {
            presenter.actionSource = value
        }

    /**
     * Kept as one instance so that the same listener object can later be removed from the old
     * provider.
     */
    private val visualsListener = { invalidateVisuals() }

    var visuals: PlayerButtonVisualsProvider? = null
        set(value) {
            // Moves the listener to the new provider and reapplies the current action at once; a
            // null provider clears and hides the button.
            if (field == value) return

            field?.removeVisualsChangeListener(visualsListener)
            field = value
            value?.addVisualsChangeListener(visualsListener)
            setAction(value, presenter.action, presenter.actionEnabled)
        }

    init {
        // The layout preview has no real player, so a fallback state lets the presenter still
        // select an action.
        if (isInEditMode) {
            presenter.fallbackPlayerState = EditModePlayer(context, attrs, defStyleAttr)
        }

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.PlayerActionButton, defStyleAttr, defStyleRes)

        visuals = createService(
            PlayerButtonVisualsProvider::class.java,
            array.getString(R.styleable.PlayerActionButton_visuals),
            context,
            attrs,
            defStyleAttr,
            defStyleRes
        )
        actionSource = createService(
            PlayerButtonActionSource::class.java,
            array.getString(R.styleable.PlayerActionButton_actionSource),
            context,
            attrs,
            defStyleAttr,
            defStyleRes
        )

        array.recycle()

        // Runs after visuals and actionSource are set, since their setters reach the presenter.
        presenter.initialize()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Both come from this view's surroundings on attach; setting them to null on detach makes
        // the presenter remove its dispatcher listener and its LiveData observers.
        presenter.actionDispatcher = getActionDispatcher(this)
        presenter.contextProvider = findPlayerUiContextProvider(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        presenter.actionDispatcher = null
        presenter.contextProvider = null
    }

    private fun <T> createService(
        expectedType: Class<T>,
        className: String?,
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ): T? {
        // A missing or empty attribute means no service, not an error.
        if (className.isNullOrEmpty()) {
            return null
        }

        // Loads the class without running its static initializers and checks it against
        // expectedType; a failed check throws ClassCastException and yields null. Only as many of
        // the four arguments as the constructor takes are passed, so a (Context, AttributeSet)
        // constructor gets context and attrs.
        return try {
            (Class.forName(
                when {
                    // ".MyVisuals" becomes the app package plus ".MyVisuals", a dotted name is
                    // used as is, and a bare "MyVisuals" is looked up in
                    // com.drabelix.player.controls.
                    className.startsWith(".") -> context.packageName + className
                    className.contains(".") -> className
                    else -> "com.drabelix.player.controls.${className}"
                },
                false,
                if (isInEditMode) javaClass.classLoader else context.classLoader
            ).asSubclass(expectedType))
                .findConstructor()
                ?.let { constructor ->
                    constructor.isAccessible = true
                    // Pass only as many arguments as the found constructor accepts
                    constructor.newInstance(
                        *arrayOf<Any?>(context, attrs, defStyleAttr, defStyleRes)
                            .copyOfRange(0, constructor.parameterTypes.size)
                    )
                }
        } catch (e: ClassNotFoundException) {
            // An unknown class leaves the service null and the button hidden rather than crashing
            // inflation.
            null
        } catch (e: ClassCastException) {
            null
        } catch (e: NoSuchMethodException) {
            null
        }
    }

    private fun <T> Class<T>.findConstructor(): Constructor<T>? {
        // Tries the longest public constructor first: four parameters, then three, two, one and
        // none. A class whose only public constructor takes a Context is found at one parameter;
        // PlayPauseButtonVisualsProvider, using @JvmOverloads, matches at four.
        val typesList = arrayOf(
            Context::class.java,
            AttributeSet::class.java,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!
        )

        for (numTypes in typesList.size downTo 0) {
            try {
                return getConstructor(*typesList.copyOfRange(0, numTypes))
            } catch (e: NoSuchMethodException) {
                // Keep trying
            }
        }

        // Returns null only when no prefix of the four parameter types matches a public
        // constructor.
        return null
    }

    private fun setAction(visuals: PlayerButtonVisualsProvider?, action: Action?, actionEnabled: Boolean) {
        // Both a provider and an action are needed; otherwise the button is cleared, disabled and
        // removed from layout with GONE.
        if (visuals != null && action != null) {
            icon = visuals.getIcon(context, action, actionEnabled)
            label = visuals.getLabel(context, action, actionEnabled)
            isEnabled = actionEnabled
            visibility = if (visuals.getVisibility(context, action, actionEnabled)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        } else {
            icon = null
            label = null
            this.isEnabled = false
            visibility = View.GONE
        }
    }

    protected fun invalidateVisuals() {
        // Reapplies the presenter's last selection with the current provider, without selecting
        // the action again.
        setAction(visuals, presenter.action, presenter.actionEnabled)
    }

    protected fun invalidateActionSource() {
        // Makes the presenter select its action again, unlike invalidateVisuals.
        presenter.onActionsChanged()
    }

    override fun performClick(): Boolean {
        // A handled standard click, such as a click listener, returns before the presenter runs,
        // so the action is not dispatched as well.
        if (super.performClick()) {
            return true
        }

        if (presenter.onClick()) {
            // The click sound plays only when the presenter's dispatcher accepted the action.
            playSoundEffect(android.view.SoundEffectConstants.CLICK)
            return true
        }

        return false
    }

    /**
     * Lets the presenter reach this view's private setAction while always supplying the view's
     * current visuals.
     */
    private inner class InternalView : PlayerActionButtonInternalView {

        override fun setAction(action: Action?, actionEnabled: Boolean) {
            setAction(this@PlayerActionButton.visuals, action, actionEnabled)
        }

    }

}
