/*
 * Measures and lays out PlayerButton in each button layout and checks the sizes that its focus
 * insets, icon size and label produce.
 */
package com.drabelix.player.controls

import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerButtonTest {
    private val context = ContextThemeWrapper(
        RuntimeEnvironment.getApplication(),
        androidx.appcompat.R.style.Theme_AppCompat
    )
    /**
     * UNSPECIFIED lets the button report its own natural size.
     */
    private val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

    @Test
    fun measuresItsLayoutsWithFocusInsets() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.icon, "@drawable/player24i_forward_10")
            .addAttribute(R.attr.buttonLayout, "icon_only")
            .addAttribute(R.attr.iconSize, "48px")
            .build()
        val button = PlayerButton(context, attrs)

        // 0.15 / 0.7 * 48 rounds to 10 on each side.
        button.measure(unspecified, unspecified)
        // A 48 px icon plus a 10 px inset on each side gives 68 in both directions.
        assertEquals(68, button.measuredWidth)
        assertEquals(68, button.measuredHeight)

        button.label = "Forward"
        button.buttonLayout = PlayerButtonLayout.ICON_AND_TEXT
        // With the vertical insets at zero, the icon's centring depends on the 100 px height
        // alone: (100 - 48) / 2 = 26.
        button.focusInsetTop = 0
        button.focusInsetBottom = 0
        // An exact 100 px height overrides the natural height.
        button.measure(unspecified, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        assertEquals(100, button.measuredHeight)
        button.layout(0, 0, button.measuredWidth, 100)
        // Icon centred vertically between the explicit zero insets; label after icon and padding.
        assertEquals(26, button.getChildAt(1).top)
        assertEquals(15 + 48 + 8, button.getChildAt(2).left)
        // Without a style giving a text size, the label keeps the size it has.
        assertTrue((PlayerButton(context, null, 0, 0).getChildAt(2) as TextView).textSize > 0)

        // The label alone leaves the icon no room to draw in.
        button.buttonLayout = PlayerButtonLayout.TEXT_ONLY
        button.measure(unspecified, unspecified)
        button.layout(0, 0, button.measuredWidth, button.measuredHeight)
        // The icon child, at index 1, is laid out with zero width.
        assertEquals(0, button.getChildAt(1).width)

        button.buttonLayout = PlayerButtonLayout.HIDDEN
        button.measure(unspecified, unspecified)
        // HIDDEN measures to nothing.
        assertEquals(0, button.measuredWidth)
    }
}
