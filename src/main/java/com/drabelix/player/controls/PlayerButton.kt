/*
 * Sizes and places three children (a focus-indicator view, an icon image and a one-line label)
 * according to a chosen display mode. The constructor reads attributes, first from an optional
 * nested button style and then from the directly resolved attributes. It then adds the children
 * and applies text styling to the label once. On every measure and layout pass, detectLayoutMethod
 * turns the mode, the icon, the label and iconSize into one of six private strategies, and the
 * matching onMeasure and onLayout helpers do the work. A side's focus inset is its explicit value
 * when that is zero or more, and otherwise a percentage of a height; the content sits at the
 * larger of that inset and the view padding.
 */
package com.drabelix.player.controls

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.Px
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A media transport button with an icon, a label, or both.
 *
 * @see [buttonLayout]
 */
public open class PlayerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = R.attr.player24i_buttonStyle,
    @StyleRes defStyleRes: Int = R.style.Base_Widget_Player24i_PlayerButton,
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Holds focusDrawable as its background. It copies the parent's drawable state, so a
     * state-list drawable can react when this button gains focus. It is added first, so under
     * default child ordering it draws beneath the icon and the label.
     */
    private val focusView: View
    /**
     * Gets FIT_CENTER scaling, so in FillIcon the drawable is scaled to fit inside whatever bounds
     * the layout gives it.
     */
    private val iconView: AppCompatImageView
    /**
     * Limited to one line. Every measure helper that measures it gives it an unspecified width, so
     * its width is the full width of its text.
     */
    private val labelView: AppCompatTextView

    /**
     * Stays false while the constructor reads attributes. Until then the four text-style setters
     * only store their value, and the constructor applies the stored values itself after the
     * children are added.
     */
    private var initialized = false

    /**
     * Style in which this button displays its content.
     */
    public var buttonLayout: PlayerButtonLayout = PlayerButtonLayout.ICON_AND_TEXT
        set(value) {
            // The equality check skips a needless pass when the same mode is set again. A change
            // alters what detectLayoutMethod returns, so both measure and layout have to run
            // again.
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Size of the icon, if one is used.
     */
    public var iconSize: Int = 0
        set(value) {
            // A value of zero or less means there is no fixed size. ICON_ONLY then stretches the
            // icon (FillIcon), while ICON_AND_TEXT with a label, and ICON_AND_FOCUS_TEXT, hide the
            // button.
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Space between the icon and label, if both are present.
     */
    public var iconPadding: Int = 0
        set(value) {
            // Only read by StartFixedIcon, between the icon and the label, and by TopFixedIcon, as
            // extra vertical space below the icon's bottom inset.
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Button icon drawable assignment. Default is `null`.
     */
    public var icon: Drawable? = null
        set(value) {
            // A null icon hides the button in ICON_ONLY and ICON_AND_FOCUS_TEXT, and turns
            // ICON_AND_TEXT into label-only (FillLabel).
            if (field == value) return
            field = value
            iconView.setImageDrawable(value)
            requestLayout()
            invalidate()
        }

    /**
     * Drawable of the focus indicator when in focused state.
     */
    public var focusDrawable: Drawable? = null
        set(value) {
            // Only the background changes here. The focus view's bounds come from the layout
            // helpers, which never read this drawable, so no layout is requested.
            if (field == value) return
            field = value
            focusView.background = value
        }

    /**
     * Percentage controlling the size of the default focus indicator.
     * Ignored for each side that has an explicit inset.
     */
    public var focusInsetPercent: Float = 0.15F
        set(value) {
            // Used only for sides whose explicit inset is negative. With 0.15, a 48 px tall view
            // gets round(7.2) = 7 px per side from the parent formula, and 24 px of content gets
            // round(0.15 / 0.7 * 24) = 5 px from the content formula.
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Explicit extra padding for the button focus indicator on the start side, following the
     * `LTR` or `RTL` direction.
     *
     * @see [focusInsetLeft]
     * @see [focusInsetRight]
     * @see [layoutDirection]
     */
    public var focusInsetStart: Int = -1
        set(value) {
            // The default of -1 means unset. Any value of zero or more, including 0, overrides the
            // percentage for that side.
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Explicit extra padding for the button focus indicator on the end side, following the
     * `LTR` or `RTL` direction.
     *
     * @see [focusInsetLeft]
     * @see [focusInsetRight]
     * @see [layoutDirection]
     */
    public var focusInsetEnd: Int = -1
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Explicit extra padding for the button focus indicator on the left hand side, regardless of
     * `LTR` or `RTL` direction as specified by [layoutDirection].
     *
     * @see [layoutDirection]
     * @see [focusInsetStart]
     * @see [focusInsetEnd]
     */
    public val focusInsetLeft: Int
        get() = when (layoutDirection) {
            // In right-to-left layouts the left side is the end side, so the left inset reads
            // focusInsetEnd.
            View.LAYOUT_DIRECTION_RTL -> focusInsetEnd
            else -> focusInsetStart
        }

    /**
     * Explicit extra padding for the button focus indicator on the right hand side, regardless of
     * `LTR` or `RTL` direction as specified by [layoutDirection].
     *
     * @see [layoutDirection]
     * @see [focusInsetStart]
     * @see [focusInsetEnd]
     */
    public val focusInsetRight: Int
        get() = when (layoutDirection) {
            // Mirrors focusInsetLeft: in right-to-left layouts the right side is the start side.
            View.LAYOUT_DIRECTION_RTL -> focusInsetStart
            else -> focusInsetEnd
        }

    /**
     * Explicit extra padding for the button focus indicator above.
     */
    public var focusInsetTop: Int = -1
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Explicit extra padding for the button focus indicator below.
     */
    public var focusInsetBottom: Int = -1
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Label text. Default is `null`.
     */
    public var label: CharSequence? = null
        set(value) {
            // A null or empty label hides the button in TEXT_ONLY. In ICON_AND_TEXT it leaves only
            // the centered fixed icon, or hides the button when there is no icon.
            if (field == value) return
            field = value
            labelView.text = value
            requestLayout()
            invalidate()
        }

    /**
     * Text appearance resource applied to the text label view.
     */
    @StyleRes
    public var textAppearance: Int = 0
        set(value) {
            // Once the button is built, the style goes straight onto the label. The stored
            // textColor, textSize and typeface are not applied again afterwards.
            if (field == value) return
            field = value
            if (!initialized) return
            TextViewCompat.setTextAppearance(labelView, value)
        }

    /**
     * Label view text color override.
     */
    public var textColor: ColorStateList? = null
        set(value) {
            // A null color with no text appearance makes the label transparent. With an appearance
            // set, a null color leaves the label's current color alone.
            if (field == value) return
            field = value
            if (!initialized) return
            if (null != value) {
                labelView.setTextColor(value)
            } else if (0 == textAppearance) {
                labelView.setTextColor(ColorStateList.valueOf(Color.TRANSPARENT))
            }
        }

    /**
     * Label view text size override.
     */
    @Px
    public var textSize: Int = 0
        set(value) {
            // A value of zero or less is stored but leaves the label's current size as it is.
            if (field == value) return
            field = value
            if (!initialized) return
            if (value > 0) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value.toFloat())
            }
        }

    /**
     * Label view typeface override.
     */
    public var typeface: Typeface? = null
        set(value) {
            // A null typeface resets the label to the default typeface only when no text
            // appearance is set.
            if (field == value) return
            field = value
            if (!initialized) return
            if (null != value) {
                labelView.setTypeface(value)
            } else if (0 == textAppearance) {
                labelView.setTypeface(null)
            }
        }

    /**
     * The children are created before any attribute is read, because the label and icon setters
     * called below write into them at once.
     */
    init {

        focusView = View(context).apply {
            isDuplicateParentStateEnabled = true
        }
        iconView = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isDuplicateParentStateEnabled = true
        }
        labelView = AppCompatTextView(context).apply {
            maxLines = 1
            isDuplicateParentStateEnabled = true
        }

        // The array resolves each attribute from the XML, then defStyleAttr, then defStyleRes,
        // then the theme. It has to be recycled, which the finally block does.
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PlayerButton,
            defStyleAttr,
            defStyleRes
        )

        try {
            // Label and icon are read only from the resolved attributes, not from the nested
            // style. A missing value gives null, which equals the initial field, so the setter
            // does nothing.
            label = a.getText(R.styleable.PlayerButton_android_label)
            icon = a.getDrawable(R.styleable.PlayerButton_android_icon)
            // A nested style reference. 0 means none, and then only the resolved attributes are
            // applied.
            val style = a.getResourceId(
                R.styleable.PlayerButton_buttonStyle,
                0
            )
            if (0 != style) {
                val styleSet = context.theme.obtainStyledAttributes(
                    style,
                    R.styleable.PlayerButton
                )
                try {
                    // The nested style is applied first, so any value the resolved attributes
                    // supply in the call below overrides it. Values those attributes lack keep the
                    // nested style's values.
                    applyAttributesFrom(styleSet)
                } finally {
                    styleSet.recycle()
                }
            }
            applyAttributesFrom(a)
        } finally {
            a.recycle()

        }

        // Focusable and clickable so the button takes focus and clicks. Children are not clipped
        // to this view's bounds or padding, so a focus view widened by insets can draw past them.
        isFocusable = true
        isClickable = true
        clipToPadding = false
        clipChildren = false

        // These are width and height arguments, not indexes. The 0×0 params are never used for
        // sizing, because every helper places children by calling layout on them directly.
        addView(focusView, 0, 0)
        addView(iconView, 0, 0)
        addView(labelView, 0, 0)

        // The text appearance is applied before the typeface, size and colour are set, so those
        // later calls take effect over it; unset ones leave it as it is.
        if (0 != textAppearance) {
            TextViewCompat.setTextAppearance(labelView, textAppearance)
        }
        typeface?.let { labelView.typeface = it }
        if (textSize > 0) labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textColor?.let { color -> labelView.setTextColor(color) }

        // From here on, the four text-style setters change the label immediately.
        initialized = true

    }

    /**
     * Both deprecated accessors forward to icon, so setting through them also triggers the
     * setter's layout request.
     */
    @Deprecated("Use icon", ReplaceWith("icon"))
    protected fun setImageDrawable(icon: Drawable?) {
        this.icon = icon
    }

    @Deprecated("Use icon", ReplaceWith("icon"))
    protected fun getImageDrawable(): Drawable? {
        return icon
    }

    /**
     * Called at most twice by the constructor. Each absent attribute falls back to the property's
     * current value, so a later call only overrides what its array contains.
     */
    private fun applyAttributesFrom(a: TypedArray) {

        // Values 0 to 4 map to modes. Anything else, including the -1 returned for a missing
        // attribute, keeps the current mode.
        buttonLayout = when (a.getInteger(R.styleable.PlayerButton_buttonLayout, -1)) {
            0 -> PlayerButtonLayout.HIDDEN
            1 -> PlayerButtonLayout.ICON_ONLY
            2 -> PlayerButtonLayout.TEXT_ONLY
            3 -> PlayerButtonLayout.ICON_AND_TEXT
            4 -> PlayerButtonLayout.ICON_AND_FOCUS_TEXT
            else -> buttonLayout
        }

        iconSize = a.getDimensionPixelSize(R.styleable.PlayerButton_iconSize, iconSize)

        iconPadding = a.getDimensionPixelSize(R.styleable.PlayerButton_iconPadding, iconPadding)

        // A zero resource id means no appearance, and the current one is kept. Null color and
        // drawable below are skipped in the same way.
        val ta = a.getResourceId(R.styleable.PlayerButton_android_textAppearance, 0)
        if (0 != ta) {
            textAppearance = ta
        }

        val tc = a.getColorStateList(R.styleable.PlayerButton_android_textColor)
        if (null != tc) {
            textColor = tc
        }

        textSize = a.getDimensionPixelSize(R.styleable.PlayerButton_android_textSize, textSize)

        val fd = a.getDrawable(R.styleable.PlayerButton_focusDrawable)
        if (null != fd) {
            focusDrawable = fd
        }

        // The fraction is read with base and parent base both 1, so "15%" gives 0.15.
        if (a.hasValue(R.styleable.PlayerButton_focusInsetPercent)) {
            focusInsetPercent = a.getFraction(
                R.styleable.PlayerButton_focusInsetPercent,
                1,
                1,
                focusInsetPercent,
            )
        }

        // hasValue keeps the -1 sentinel when the attribute is absent, so an explicit 0 can still
        // be told apart from unset.
        if (a.hasValue(R.styleable.PlayerButton_focusInsetStart)) {
            focusInsetStart = a.getDimensionPixelSize(
                R.styleable.PlayerButton_focusInsetStart,
                focusInsetStart,
            )
        }

        if (a.hasValue(R.styleable.PlayerButton_focusInsetEnd)) {
            focusInsetEnd = a.getDimensionPixelSize(
                R.styleable.PlayerButton_focusInsetEnd,
                focusInsetEnd,
            )
        }

        if (a.hasValue(R.styleable.PlayerButton_focusInsetTop)) {
            focusInsetTop = a.getDimensionPixelSize(
                R.styleable.PlayerButton_focusInsetTop,
                focusInsetTop,
            )
        }

        if (a.hasValue(R.styleable.PlayerButton_focusInsetBottom)) {
            focusInsetBottom = a.getDimensionPixelSize(
                R.styleable.PlayerButton_focusInsetBottom,
                focusInsetBottom,
            )
        }

        // -1 marks a padding attribute as absent. Padding is changed only if at least one of these
        // five attributes is zero or more.
        var pa = a.getDimensionPixelSize(R.styleable.PlayerButton_android_padding, -1)
        var ps = a.getDimensionPixelSize(R.styleable.PlayerButton_android_paddingStart, -1)
        var pe = a.getDimensionPixelSize(R.styleable.PlayerButton_android_paddingEnd, -1)
        var pt = a.getDimensionPixelSize(R.styleable.PlayerButton_android_paddingTop, -1)
        var pb = a.getDimensionPixelSize(R.styleable.PlayerButton_android_paddingBottom, -1)
        if (0 <= pa || 0 <= ps || 0 <= pe || 0 <= pt || 0 <= pb) {
            // A missing side takes the general padding, or else the current padding. For example,
            // padding=8 with paddingStart=4 gives start 4, top 8, end 8 and bottom 8.
            if (0 > ps) ps = if (0 > pa) paddingStart else pa
            if (0 > pt) pt = if (0 > pa) paddingTop else pa
            if (0 > pe) pe = if (0 > pa) paddingEnd else pa
            if (0 > pb) pb = if (0 > pa) paddingBottom else pa
            setPaddingRelative(ps, pt, pe, pb)
        }

    }

    /**
     * Hidden is zero-sized. CenterFixedIcon centers an iconSize square. FillIcon and FillLabel
     * stretch one child inside the padding. StartFixedIcon puts the icon on the left and the label
     * after it. TopFixedIcon stacks the icon above the label.
     */
    private enum class LayoutMethod {
        Hidden,
        CenterFixedIcon,
        FillIcon,
        FillLabel,
        StartFixedIcon,
        TopFixedIcon,
    }

    /**
     * Called separately by onMeasure and onLayout. Every setter that can change its result
     * requests a layout, so both passes pick the same strategy unless a property changes between
     * them.
     */
    private fun detectLayoutMethod(): LayoutMethod {
        return when (buttonLayout) {
            PlayerButtonLayout.HIDDEN -> LayoutMethod.Hidden
            PlayerButtonLayout.ICON_ONLY ->
                when {
                    null == icon -> LayoutMethod.Hidden
                    0 < iconSize -> LayoutMethod.CenterFixedIcon
                    else -> LayoutMethod.FillIcon
                }

            PlayerButtonLayout.TEXT_ONLY ->
                when {
                    label.isNullOrEmpty() -> LayoutMethod.Hidden
                    else -> LayoutMethod.FillLabel
                }

            // The label is not checked here. With an icon and a positive iconSize this mode uses
            // TopFixedIcon even when the label is empty.
            PlayerButtonLayout.ICON_AND_FOCUS_TEXT -> when {
                null == icon -> LayoutMethod.Hidden
                0 >= iconSize -> LayoutMethod.Hidden
                else -> LayoutMethod.TopFixedIcon
            }

            PlayerButtonLayout.ICON_AND_TEXT ->
                when {
                    // Without a label the icon is centered at its fixed size. For example, icon
                    // set and iconSize 24 gives CenterFixedIcon, while iconSize 0 gives Hidden.
                    label.isNullOrEmpty() -> when {
                        null == icon -> LayoutMethod.Hidden
                        0 >= iconSize -> LayoutMethod.Hidden
                        else -> LayoutMethod.CenterFixedIcon
                    }

                    // With a label, a missing icon falls back to the label alone. An icon without
                    // a positive size hides the button.
                    null == icon -> LayoutMethod.FillLabel
                    0 >= iconSize -> LayoutMethod.Hidden
                    else -> LayoutMethod.StartFixedIcon
                }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (detectLayoutMethod()) {
            LayoutMethod.Hidden -> onMeasureHidden(widthMeasureSpec, heightMeasureSpec)
            LayoutMethod.CenterFixedIcon ->
                onMeasureCenterFixedIcon(widthMeasureSpec, heightMeasureSpec)

            LayoutMethod.StartFixedIcon ->
                onMeasureStartFixedIcon(widthMeasureSpec, heightMeasureSpec)

            LayoutMethod.TopFixedIcon -> onMeasureTopFixedIcon(widthMeasureSpec, heightMeasureSpec)
            LayoutMethod.FillLabel -> onMeasureFillLabel(widthMeasureSpec, heightMeasureSpec)
            LayoutMethod.FillIcon -> onMeasureFillIcon(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Children are laid out in this view's own coordinates, so only the width and the height are
     * passed on.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val width = right - left
        val height = bottom - top
        when (detectLayoutMethod()) {
            LayoutMethod.Hidden -> onLayoutHidden(width, height)
            LayoutMethod.CenterFixedIcon -> onLayoutCenterFixedIcon(width, height)
            LayoutMethod.StartFixedIcon -> onLayoutStartFixedIcon(width, height)
            LayoutMethod.TopFixedIcon -> onLayoutTopFixedIcon(width, height)
            LayoutMethod.FillLabel -> onLayoutFillLabel(width, height)
            LayoutMethod.FillIcon -> onLayoutFillIcon(width, height)
        }
    }

    /**
     * A percentage of the whole view height, used once the size is known. For percent 0.15 and
     * height 48, the result is round(7.2) = 7. A percent of zero or less gives 0.
     */
    protected fun resolveFocusInsetFromParent(explicitFocusPadding: Int, viewHeight: Int): Int {
        return when {
            0 <= explicitFocusPadding -> explicitFocusPadding
            else -> when {
                0 >= focusInsetPercent -> 0
                else -> (focusInsetPercent * viewHeight).roundToInt()
            }
        }
    }

    /**
     * The content is taken to fill the middle 1 - 2p of the total height, so each inset is p / (1
     * - 2p) times the content height. With p = 0.15 and content 24 the inset is 5, the total is
     * 34, and 0.15 × 34 rounds back to 5.
     */
    protected fun resolveFocusInsetFromContent(explicitFocusPadding: Int, contentHeight: Int): Int {
        return when {
            0 <= explicitFocusPadding -> explicitFocusPadding
            else -> when {
                0 >= focusInsetPercent -> 0
                else ->
                    (focusInsetPercent / (1.0F - 2.0F * focusInsetPercent) * contentHeight).roundToInt()
            }
        }
    }

    /**
     * Reports 0×0 whatever the parent offers. onLayoutHidden then leaves the children where they
     * were.
     */
    private fun onMeasureHidden(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(0, 0)
    }

    private fun onLayoutHidden(width: Int, height: Int) {
        // Intentional no-op
    }

    /**
     * resolveSize with a desired size of 0 gives the offered size only for EXACTLY. For example,
     * EXACTLY 48 gives 48, while AT_MOST or UNSPECIFIED give 0.
     */
    private fun onMeasureFillIcon(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(0, widthMeasureSpec),
            resolveSize(0, heightMeasureSpec)
        )
    }

    private fun onLayoutFillIcon(width: Int, height: Int) {

        // Every side, left and right included, takes its percentage of the height.
        val leftInset = resolveFocusInsetFromParent(focusInsetLeft, height)
        val rightInset = resolveFocusInsetFromParent(focusInsetRight, height)
        val topInset = resolveFocusInsetFromParent(focusInsetTop, height)
        val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, height)

        // For example, height 48, percent 0.15 and padding 4 give max(4, 7) = 7 on each side, so
        // the icon spans from 7 to width - 7 and from 7 to 41.
        val paddingLeft = max(paddingLeft, leftInset)
        val paddingRight = max(paddingRight, rightInset)
        val paddingTop = max(paddingTop, topInset)
        val paddingBottom = max(paddingBottom, bottomInset)

        // In the fill layouts the focus indicator covers the whole view.
        focusView.layout(0, 0, width, height)
        iconView.layout(
            paddingLeft,
            paddingTop,
            width - paddingRight,
            height - paddingBottom,
        )
        // The label is not shown in this layout, so it keeps no bounds from an earlier one.
        labelView.layout(0, 0, 0, 0)
    }

    private fun onMeasureFillLabel(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val heightMeasure = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // With an exact height the insets come from that height, and the label is measured to
        // exactly the height that remains.
        if (MeasureSpec.EXACTLY == heightMode) {

            val leftInset = resolveFocusInsetFromParent(focusInsetLeft, heightMeasure)
            val rightInset = resolveFocusInsetFromParent(focusInsetRight, heightMeasure)
            val topInset = resolveFocusInsetFromParent(focusInsetTop, heightMeasure)
            val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, heightMeasure)

            val paddingLeft = max(paddingLeft, leftInset)
            val paddingRight = max(paddingRight, rightInset)
            val paddingTop = max(paddingTop, topInset)
            val paddingBottom = max(paddingBottom, bottomInset)

            // A negative remaining height here would be made into a measure spec as it stands.
            labelView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(
                    heightMeasure - paddingTop - paddingBottom,
                    MeasureSpec.EXACTLY
                )
            )
            setMeasuredDimension(
                resolveSize(
                    labelView.measuredWidth + paddingLeft + paddingRight,
                    widthMeasureSpec,
                ),
                resolveSize(heightMeasure, heightMeasureSpec),
            )

        } else {

            // Otherwise the label is measured freely. Insets then come from its height through the
            // content formula, so the final height follows the percentage rule.
            labelView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )

            val labelWidth = labelView.measuredWidth
            val labelHeight = labelView.measuredHeight

            // For example, a label 24 px tall with percent 0.15 gets 5 px insets, so the height is
            // 24 + 5 + 5 = 34 before resolveSize.
            val leftInset = resolveFocusInsetFromContent(focusInsetLeft, labelHeight)
            val rightInset = resolveFocusInsetFromContent(focusInsetRight, labelHeight)
            val topInset = resolveFocusInsetFromContent(focusInsetTop, labelHeight)
            val bottomInset = resolveFocusInsetFromContent(focusInsetBottom, labelHeight)

            val paddingLeft = max(paddingLeft, leftInset)
            val paddingRight = max(paddingRight, rightInset)
            val paddingTop = max(paddingTop, topInset)
            val paddingBottom = max(paddingBottom, bottomInset)

            setMeasuredDimension(
                resolveSize(labelWidth + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(labelHeight + paddingTop + paddingBottom, heightMeasureSpec),
            )
        }

    }

    /**
     * The insets are recomputed from the final height with the parent formula. They agree with the
     * content-based measure up to rounding: 34 × 0.15 rounds to 5.
     */
    private fun onLayoutFillLabel(width: Int, height: Int) {

        val leftInset = resolveFocusInsetFromParent(focusInsetLeft, height)
        val rightInset = resolveFocusInsetFromParent(focusInsetRight, height)
        val topInset = resolveFocusInsetFromParent(focusInsetTop, height)
        val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, height)

        val paddingLeft = max(paddingLeft, leftInset)
        val paddingRight = max(paddingRight, rightInset)
        val paddingTop = max(paddingTop, topInset)
        val paddingBottom = max(paddingBottom, bottomInset)

        // The label is stretched over the whole padded region, whatever height it was measured at.
        focusView.layout(0, 0, width, height)
        // The icon is not shown in this layout, so it keeps no bounds from an earlier one.
        iconView.layout(0, 0, 0, 0)
        labelView.layout(
            paddingLeft,
            paddingTop,
            width - paddingRight,
            height - paddingBottom,
        )
    }

    /**
     * The icon view is not measured here. Its layout sets its bounds directly at iconSize.
     */
    private fun onMeasureCenterFixedIcon(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val leftInset = resolveFocusInsetFromContent(focusInsetLeft, iconSize)
        val rightInset = resolveFocusInsetFromContent(focusInsetRight, iconSize)
        val topInset = resolveFocusInsetFromContent(focusInsetTop, iconSize)
        val bottomInset = resolveFocusInsetFromContent(focusInsetBottom, iconSize)

        val paddingLeft = max(paddingLeft, leftInset)
        val paddingRight = max(paddingRight, rightInset)
        val paddingTop = max(paddingTop, topInset)
        val paddingBottom = max(paddingBottom, bottomInset)

        // For example, iconSize 24, percent 0.15 and zero padding give insets of 5 and a desired
        // size of 34 by 34.
        setMeasuredDimension(
            resolveSize(
                paddingLeft + iconSize + paddingRight,
                widthMeasureSpec,
            ),
            resolveSize(
                iconSize + paddingTop + paddingBottom,
                heightMeasureSpec,
            ),
        )
    }

    /**
     * Padding enters only the measured size. Placement centers the icon in the full bounds, and
     * the focus view wraps it by insets taken from the final height.
     */
    private fun onLayoutCenterFixedIcon(width: Int, height: Int) {

        val leftInset = resolveFocusInsetFromParent(focusInsetLeft, height)
        val rightInset = resolveFocusInsetFromParent(focusInsetRight, height)
        val topInset = resolveFocusInsetFromParent(focusInsetTop, height)
        val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, height)

        // Integer division puts any odd leftover pixel after the icon. For example, width 35 and
        // icon 24 give iconLeft = 5, leaving 6 on the right.
        val iconLeft = (width - iconSize) / 2
        val iconTop = (height - iconSize) / 2
        val iconRight = iconLeft + iconSize
        val iconBottom = iconTop + iconSize

        // When the view is smaller than the icon plus its insets, these bounds can go negative.
        // clipChildren being false lets them draw past this view's bounds.
        focusView.layout(
            iconLeft - leftInset,
            iconTop - topInset,
            iconRight + rightInset,
            iconBottom + bottomInset,
        )

        iconView.layout(iconLeft, iconTop, iconRight, iconBottom)
        // The label is not shown in this layout, so it keeps no bounds from an earlier one.
        labelView.layout(0, 0, 0, 0)

    }

    /**
     * Mirrors onMeasureFillLabel, with the icon and iconPadding added before the label in the
     * width.
     */
    private fun onMeasureStartFixedIcon(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val heightMeasure = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (MeasureSpec.EXACTLY == heightMode) {

            val leftInset = resolveFocusInsetFromParent(focusInsetLeft, heightMeasure)
            val rightInset = resolveFocusInsetFromParent(focusInsetRight, heightMeasure)
            val topInset = resolveFocusInsetFromParent(focusInsetTop, heightMeasure)
            val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, heightMeasure)

            val paddingLeft = max(paddingLeft, leftInset)
            val paddingRight = max(paddingRight, rightInset)
            val paddingTop = max(paddingTop, topInset)
            val paddingBottom = max(paddingBottom, bottomInset)

            // Measured at exactly iconSize, although the layout helper sets the same square bounds
            // in any case.
            iconView.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
            )

            // The label gets the exact height left inside the padding. In layout it is then
            // centered by this measured height.
            labelView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(
                    heightMeasure - paddingTop - paddingBottom,
                    MeasureSpec.EXACTLY
                )
            )
            setMeasuredDimension(
                resolveSize(
                    paddingLeft + iconSize + iconPadding + labelView.measuredWidth + paddingRight,
                    widthMeasureSpec,
                ),
                resolveSize(heightMeasure, heightMeasureSpec),
            )

        } else {

            iconView.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
            )

            labelView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )

            // Icon and label sit side by side, so the content is as tall as the taller of the two.
            val regionWidth = iconSize + iconPadding + labelView.measuredWidth
            val regionHeight = max(iconSize, labelView.measuredHeight)

            // For example, a 24 px icon and a 20 px label give a region height of 24. With percent
            // 0.15 that is 5 px insets, so the desired height is 34.
            val leftInset = resolveFocusInsetFromContent(focusInsetLeft, regionHeight)
            val rightInset = resolveFocusInsetFromContent(focusInsetRight, regionHeight)
            val topInset = resolveFocusInsetFromContent(focusInsetTop, regionHeight)
            val bottomInset = resolveFocusInsetFromContent(focusInsetBottom, regionHeight)

            val paddingLeft = max(paddingLeft, leftInset)
            val paddingRight = max(paddingRight, rightInset)
            val paddingTop = max(paddingTop, topInset)
            val paddingBottom = max(paddingBottom, bottomInset)

            setMeasuredDimension(
                resolveSize(
                    regionWidth + paddingLeft + paddingRight,
                    widthMeasureSpec,
                ),
                resolveSize(
                    regionHeight + paddingTop + paddingBottom,
                    heightMeasureSpec,
                ),
            )
        }

    }

    /**
     * The icon starts at the left content edge and the label runs from after the icon and
     * iconPadding to the right content edge. Both use absolute left and right, so right-to-left
     * direction does not mirror them.
     */
    private fun onLayoutStartFixedIcon(width: Int, height: Int) {

        val leftInset = resolveFocusInsetFromParent(focusInsetLeft, height)
        val rightInset = resolveFocusInsetFromParent(focusInsetRight, height)
        val topInset = resolveFocusInsetFromParent(focusInsetTop, height)
        val bottomInset = resolveFocusInsetFromParent(focusInsetBottom, height)

        val paddingTop = max(paddingTop, topInset)

        // Bottom content edge: the view height minus the larger of the bottom padding and the
        // bottom inset.
        val bottom = height - max(paddingBottom, bottomInset)

        val contentLeft = max(paddingLeft, leftInset)
        val contentRight = width - max(paddingRight, rightInset)

        // For example, height 48 with top and bottom edges at 7 and 41 gives iconTop = (7 + 41 -
        // 24) / 2 = 12, which centers a 24 px icon on 24.
        val iconLeft = contentLeft
        val iconRight = iconLeft + iconSize

        // Icon and label are centered vertically between the top and bottom content edges
        val iconTop = (paddingTop + bottom - iconSize) / 2
        val iconBottom = iconTop + iconSize

        val labelLeft = iconRight + iconPadding
        val labelRight = contentRight

        // The label keeps its measured height, so a label taller than the content area extends
        // above and below it equally.
        val labelTop = (paddingTop + bottom - labelView.measuredHeight) / 2
        val labelBottom = labelTop + labelView.measuredHeight

        // When padding is no larger than the inset, the content edge equals the inset, and the
        // focus view reaches the view's edges on that side.
        focusView.layout(
            contentLeft - leftInset,
            paddingTop - topInset,
            contentRight + rightInset,
            bottom + bottomInset,
        )

        iconView.layout(iconLeft, iconTop, iconRight, iconBottom)

        labelView.layout(labelLeft, labelTop, labelRight, labelBottom)

    }

    /**
     * Insets come from iconSize through the content formula and frame only the icon. The label is
     * placed below the icon's bottom inset plus iconPadding.
     */
    private fun onMeasureTopFixedIcon(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val heightMeasure = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // For example, iconSize 24 with percent 0.15 gives insets of 5. With zero padding that
        // puts paddingTop at 5 and labelTop at 5 + 24 + 5 + 4 = 38 when iconPadding is 4.
        val leftInset = resolveFocusInsetFromContent(focusInsetLeft, iconSize)
        val rightInset = resolveFocusInsetFromContent(focusInsetRight, iconSize)
        val topInset = resolveFocusInsetFromContent(focusInsetTop, iconSize)
        val bottomInset = resolveFocusInsetFromContent(focusInsetBottom, iconSize)

        val paddingLeft = max(paddingLeft, leftInset)
        val paddingRight = max(paddingRight, rightInset)
        val paddingTop = max(paddingTop, topInset)

        // bottomInset sits between the icon and the label, because the focus view's bottom edge
        // ends there.
        val labelTop = paddingTop + iconSize + bottomInset + iconPadding
        // The width needed for the icon and its side insets: 5 + 5 + 24 = 34 in the example above.
        val minWidth = paddingLeft + paddingRight + iconSize

        val labelWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // Unless the height is unspecified, the label gets the height left below labelTop and the
        // bottom padding, in the same mode the parent used.
        val labelHeightMeasureSpec = when (heightMode) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            else -> MeasureSpec.makeMeasureSpec(
                heightMeasure - labelTop - paddingBottom,
                heightMode,
            )
        }

        iconView.measure(
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
        )

        // The label is measured with an unspecified width, so its measured width is the full width
        // of its single line.
        labelView.measure(labelWidthMeasureSpec, labelHeightMeasureSpec)

        // The label's side margin is the plain view padding, not the inset-raised padding used for
        // the icon.
        val width = max(
            minWidth,
            labelView.measuredWidth + this.paddingLeft + this.paddingRight,
        )

        // paddingBottom here is the view's own property, as this method declares no local of that
        // name.
        val height = labelTop + labelView.measuredHeight + paddingBottom

        // Passing the label's measured state lets a too-small flag from the label reach this
        // view's parent; the height's flag sits shifted down in the combined state.
        setMeasuredDimension(
            resolveSizeAndState(width, widthMeasureSpec, labelView.measuredState),
            resolveSizeAndState(height, heightMeasureSpec, labelView.measuredState shl MEASURED_HEIGHT_STATE_SHIFT),
        )

    }

    /**
     * The insets are recomputed from iconSize, the same way as in measure, so the icon frame
     * matches the measured one exactly.
     */
    private fun onLayoutTopFixedIcon(width: Int, height: Int) {

        val leftInset = resolveFocusInsetFromContent(focusInsetLeft, iconSize)
        val rightInset = resolveFocusInsetFromContent(focusInsetRight, iconSize)
        val topInset = resolveFocusInsetFromContent(focusInsetTop, iconSize)
        val bottomInset = resolveFocusInsetFromContent(focusInsetBottom, iconSize)

        // Only the top edge takes the larger of padding and inset. The label uses the plain
        // paddings.
        val paddingTop = max(paddingTop, topInset)

        // The icon is centered across the full width, ignoring side padding.
        val iconLeft = (width - iconSize) / 2
        val iconBottom = paddingTop + iconSize
        val iconRight = iconLeft + iconSize

        val labelTop = iconBottom + bottomInset + iconPadding
        // The midpoint of the padded region, less half the label width. For example, width 100,
        // paddingLeft 10, paddingRight 0 and a 40 px label give labelLeft = 55 - 20 = 35.
        val labelLeft = (width + paddingLeft - paddingRight) / 2 - labelView.measuredWidth / 2
        val labelRight = labelLeft + labelView.measuredWidth
        // The label is stretched down to the bottom padding, whatever height it was measured at.
        val labelBottom = height - paddingBottom

        // The focus indicator wraps only the icon, never the label.
        focusView.layout(
            iconLeft - leftInset,
            paddingTop - topInset,
            iconRight + rightInset,
            iconBottom + bottomInset,
        )

        iconView.layout(iconLeft, paddingTop, iconRight, iconBottom)

        labelView.layout(labelLeft, labelTop, labelRight, labelBottom)

    }

}
