/*
 * Pins down how the ReadableMap and ReadableArray reading extensions fall back, convert between
 * types or throw. It also covers how the text and JSON helpers convert values. React's JavaOnlyMap
 * and JavaOnlyArray serve as plain JVM data without a bridge.
 */
package com.drabelix.prdplayer

import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.SeekType
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ReadableUtilsTest {
    private val map = JavaOnlyMap.of(
        "type", "UTC",
        "number", 5.0,
        "flag", true,
        "text", "TRUE",
        "numeric", "2.5",
        "child", JavaOnlyMap.of("name", "a"),
        "list", JavaOnlyArray.of(JavaOnlyMap.of("name", "b"), "skip", JavaOnlyMap.of("name", null)),
        "nothing", null,
    )

    @Test
    fun readsMapValuesWithTheirFallbacks() {
        assertEquals(SeekType.UTC, map.getEnum("type", SeekType.TIMESHIFT))
        // Non-text and missing values give the fallback.
        assertEquals(SeekType.TIMESHIFT, map.getEnum("number", SeekType.TIMESHIFT))
        assertEquals(SeekType.TIMESHIFT, map.getEnum("missing", SeekType.TIMESHIFT))
        // A number read as text comes back as 5.0, and a null value gives the fallback.
        assertEquals("5.0", map.getString("number", null))
        assertEquals("fallback", map.getString("nothing", "fallback"))
        // Text reads as a boolean only when it is exactly true, so TRUE gives false rather than
        // the fallback; the number 5.0 reads as true.
        assertEquals(false, map.getBoolean("text", true))
        assertEquals(true, map.getBoolean("number", false))
        // Numeric text is parsed, true reads as 1.0, and a null map gives the fallback, but
        // non-numeric text throws rather than falling back.
        assertEquals(2.5, map.getDouble("numeric", 0.0), 0.0)
        assertEquals(1.0, map.getDouble("flag", 0.0), 0.0)
        assertEquals(7.0, (null as JavaOnlyMap?).getDouble("x", 7.0), 0.0)
        assertThrows(NumberFormatException::class.java) { map.getDouble("type", 0.0) }
        assertEquals("a", map.getObject("child") { it.getString("name") })
        assertNull(map.getObject("type") { it })
        // The text entry and the map whose name is null are left out; a value that is not an array
        // gives an empty list.
        assertEquals(listOf("b"), map.getObjectArray("list") { it.getString("name") })
        assertEquals(emptyList<String>(), map.getObjectArray("child") { "x" })
    }

    @Test
    fun readsArrayValuesWithTheirFallbacks() {
        val array = JavaOnlyArray.of("CONTENT_TIME", 3.0, JavaOnlyArray.of(1.0, null, 2.0), "true", null)
        assertEquals(SeekType.CONTENT_TIME, array.getEnum(0, SeekType.UTC))
        assertEquals(SeekType.UTC, array.getEnum(9, SeekType.UTC))
        assertEquals("3.0", array.getString(1, ""))
        assertEquals("none", array.getString(4, "none"))
        assertEquals(true, array.getBoolean(3, false))
        assertEquals(3.0, array.getDouble(1, 0.0), 0.0)
        // A null element reads as 0.0; an element that is not an array gives null.
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 2.0), array.getDoubleArray(2), 0.0)
        assertNull(array.getDoubleArray(0))
        assertNull(array.getObject(0) { it })
    }

    @Test
    fun convertsTextsAndJson() {
        assertEquals(AspectRatio(16, 9), "16:9".toAspectRatio())
        assertEquals(AspectRatio(4, 3), "4:3".toAspectRatio())
        assertNull("".toAspectRatio())
        // Text without a colon throws instead of giving null.
        assertThrows(IndexOutOfBoundsException::class.java) { "43".toAspectRatio() }
        // Seek types are read by their camel-case names; unknown names give null.
        assertEquals(SeekType.CURRENT_TIME, "currentTime".toSeekType())
        assertNull("later".toSeekType())
        val json = JavaOnlyMap.of("a", 1.0, "b", "x").toJSONObject()
        assertEquals(1.0, json.getDouble("a"), 0.0)
        assertEquals("x", json.getString("b"))
        assertEquals("[\"y\"]", JavaOnlyArray.of("y").toJSONArray().toString())
    }
}
