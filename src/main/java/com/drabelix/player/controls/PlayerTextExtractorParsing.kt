package com.drabelix.player.controls

import com.drabelix.player.base.PlayerState
import java.lang.reflect.Method

/**
 * [PlayerTextExtractor] that retrieves values from the provided [PlayerState] via reflection, using
 * the provided property name.
 */
class PlayerTextExtractorParsing(
        private val property: String
) : PlayerTextExtractorSimple() {

    private val method : Method? = try {
        // E.g. "position" becomes "getPosition"; an empty name throws, is caught and leaves method
        // null.
        val getterName = "get${property[0].toUpperCase()}${property.substring(1)}"
        PlayerState::class.java.getMethod(getterName)
    } catch (e: Exception) { null }

    override fun extractText(playerState: PlayerState): String? {
        // Without a matching getter the property string itself is shown as literal text.
        return if (null == method) property else method.invoke(playerState)?.toString()
    }
}
