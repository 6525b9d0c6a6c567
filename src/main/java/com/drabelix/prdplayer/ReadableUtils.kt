/*
 * Reads typed values out of React Native bridge arrays and maps, coercing between types where it
 * can, and converts between bridge collections and org.json objects. The index and key readers
 * share one pattern: a null receiver, an index at or past the end, or a missing key gives null or
 * the default, and otherwise the entry's ReadableType picks the conversion. The enum and object
 * readers accept only String and Map entries, while the scalar readers coerce among String,
 * Boolean and Number. The JSON converters recurse, so toReadableMap and toReadableArray call each
 * other once for each level of nesting.
 */
package com.drabelix.prdplayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.valueOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only a String entry reaches valueOf; any other type, including Null, gives null, never a
 * default.
 */
fun <T : Enum<T>> ReadableArray?.getEnum(index: Int, type: Class<T>): T? {
    if (this != null && index < size()) {
        if (getType(index) != ReadableType.String) {
            return null
        }

        return valueOf(type, getString(index))
    }

    return null
}

/**
 * Reified T supplies the Class argument, and a null result from the Class-based overload becomes
 * defaultValue.
 */
inline fun <reified T: Enum<T>> ReadableArray?.getEnum(index: Int, defaultValue: T): T {
    return getEnum(index, T::class.java) ?: defaultValue
}

/**
 * The converter sees only non-null Map entries and may itself return null to reject one.
 */
fun <T> ReadableArray?.getObject(index: Int, converter: (ReadableMap) -> T?): T? {
    if (this != null && index < size()) {
        if (getType(index) != ReadableType.Map) {
            return null
        }

        val value = getMap(index) ?: return null
        return converter(value)
    }

    return null
}

/**
 * An absent or non-Array entry gives null, while an empty nested array gives an empty DoubleArray.
 */
fun ReadableArray?.getDoubleArray(index: Int): DoubleArray? {
    if (this == null || index >= size()) {
        return null
    }

    if (getType(index) != ReadableType.Array) {
        return null
    }

    val array = getArray(index) ?: return null
    // Each element is converted leniently, falling back to 0.0.
    val list = ArrayList<Double>(array.size())
    for (i in 0 until array.size()) {
        // The two-argument call resolves to the lenient extension below, so a String element "2.5"
        // becomes 2.5 and true becomes 1.0.
        list.add(array.getDouble(i, 0.0))
    }
    return list.toDoubleArray()
}

/**
 * A Number is always read as a double, so the integer 3 becomes "3.0"; Null, Map and Array entries
 * keep defaultValue.
 */
fun ReadableArray?.getString(index: Int, defaultValue: String): String {
    var v = defaultValue
    if (this != null && index < size()) {
        when (getType(index)) {
            ReadableType.String -> getString(index)?.let { v = it }
            ReadableType.Boolean -> v = getBoolean(index).toString()
            ReadableType.Number -> v = getDouble(index).toString()
            else -> {}
        }
    }
    return v
}

/**
 * Only the exact lowercase string "true" maps to true, so "True" or "1" give false rather than the
 * default; any non-zero number gives true.
 */
fun ReadableArray?.getBoolean(index: Int, defaultValue: Boolean): Boolean {
    var v = defaultValue
    if (this != null && index < size()) {
        when (getType(index)) {
            ReadableType.String -> v = getString(index) == "true"
            ReadableType.Boolean -> v = getBoolean(index)
            ReadableType.Number -> v = getDouble(index) != 0.0
            else -> {}
        }
    }
    return v
}

fun ReadableArray?.getDouble(index: Int, defaultValue: Double): Double {
    var v = defaultValue
    if (this != null && index < size()) {
        when (getType(index)) {
            ReadableType.String -> getString(index)?.let { v = it.toDouble() }
            ReadableType.Boolean -> v = if (getBoolean(index)) 1.0 else 0.0
            ReadableType.Number -> v = getDouble(index)
            else -> {}
        }
    }
    return v
}

/**
 * Same as the array reader, by key; a key present with a null value has type Null and so gives
 * null.
 */
fun <T : Enum<T>> ReadableMap?.getEnum(key: String, type: Class<T>): T? {
    if (this != null && hasKey(key)) {
        if (getType(key) != ReadableType.String) {
            return null
        }

        return valueOf(type, getString(key))
    }

    return null
}

inline fun <reified T: Enum<T>> ReadableMap?.getEnum(key: String, defaultValue: T): T {
    return getEnum(key, T::class.java) ?: defaultValue
}

fun <T> ReadableMap?.getObject(key: String, converter: (ReadableMap) -> T?): T? {
    if (this != null && hasKey(key)) {
        if (getType(key) != ReadableType.Map) {
            return null
        }

        val value = getMap(key) ?: return null
        return converter(value)
    }

    return null
}

/**
 * Entries that are not Maps, or that the converter rejects, are dropped, so the list can be
 * shorter than the source array; a missing or non-Array key gives an empty list.
 */
fun <T> ReadableMap?.getObjectArray(key: String, converter: (ReadableMap) -> T?): List<T> {
    if (this != null && hasKey(key)) {
        if (getType(key) != ReadableType.Array) {
            return listOf()
        }

        val value = getArray(key) ?: return listOf()
        val list = mutableListOf<T>()
        for (i in 0 until value.size()) {
            if (value.getType(i) == ReadableType.Map) {
                val obj = value.getMap(i)?.let(converter)
                if (obj != null) {
                    list.add(obj)
                }
            }
        }
        return list
    }

    return listOf()
}

/**
 * Unlike the array variant, defaultValue may be null, so a missing key can return null.
 */
fun ReadableMap?.getString(key: String, defaultValue: String?): String? {
    var v = defaultValue
    if (this != null && hasKey(key)) {
        when (getType(key)) {
            ReadableType.String -> getString(key)?.let { v = it }
            ReadableType.Boolean -> v = getBoolean(key).toString()
            ReadableType.Number -> v = getDouble(key).toString()
            else -> {}
        }
    }
    return v
}

fun ReadableMap?.getBoolean(key: String, defaultValue: Boolean): Boolean {
    var v = defaultValue
    if (this != null && hasKey(key)) {
        when (getType(key)) {
            ReadableType.String -> v = getString(key) == "true"
            ReadableType.Boolean -> v = getBoolean(key)
            ReadableType.Number -> v = getDouble(key) != 0.0
            else -> {}
        }
    }
    return v
}

fun ReadableMap?.getDouble(key: String, defaultValue: Double): Double {
    var v = defaultValue
    if (this != null && hasKey(key)) {
        when (getType(key)) {
            ReadableType.String -> getString(key)?.let { v = it.toDouble() }
            ReadableType.Boolean -> v = if (getBoolean(key)) 1.0 else 0.0
            ReadableType.Number -> v = getDouble(key)
            else -> {}
        }
    }
    return v
}

/**
 * "16:9" is matched directly; other strings are split at the first colon only, so "21:9" gives
 * AspectRatio(21, 9).
 */
fun String?.toAspectRatio(): AspectRatio? {
    if (this == null || this.isEmpty()) {
        return null
    }

    if (this == "16:9") {
        return AspectRatio(16, 9)
    }

    val ratio = split(':', limit = 2)
    return AspectRatio(ratio[0].toInt(), ratio[1].toInt())
}

/**
 * Accepts both the upper-case constant spelling and the camelCase spelling of each seek type; null
 * and any other string give null.
 */
fun String?.toSeekType(): SeekType? = when (this) {
    "TIMESHIFT", "timeshift" -> SeekType.TIMESHIFT
    "CONTENT_TIME", "contentTime" -> SeekType.CONTENT_TIME
    "CURRENT_TIME", "currentTime" -> SeekType.CURRENT_TIME
    "UTC", "utc" -> SeekType.UTC
    else -> null
}

/**
 * The pairs become a Kotlin map before makeNativeMap, so with a duplicate key the last pair's
 * value wins, as in mapOf.
 */
fun readableMapOf(vararg items: Pair<String, Any?>): ReadableMap {
    return Arguments.makeNativeMap(mapOf(*items))
}

/**
 * JSON null arrives from get() as JSONObject.NULL and becomes a bridge null. Long and Float are
 * stored as doubles, so a Long beyond 2^53 loses precision, while Int keeps putInt; any other type
 * is stored as its toString.
 */
fun JSONObject.toReadableMap(): ReadableMap {
    val map = Arguments.createMap()
    keys().forEach { key ->
        when (val value = get(key)) {
            null, JSONObject.NULL -> map.putNull(key)
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Long -> map.putDouble(key, value.toDouble())
            is Double -> map.putDouble(key, value)
            is Float -> map.putDouble(key, value.toDouble())
            is String -> map.putString(key, value)
            is JSONArray -> map.putArray(key, value.toReadableArray())
            is JSONObject -> map.putMap(key, value.toReadableMap())
            else -> map.putString(key, value.toString())
        }
    }

    return map
}

/**
 * Mirrors toReadableMap element by element in index order, with the same type mapping and the same
 * recursion into nested values.
 */
fun JSONArray.toReadableArray(): ReadableArray {
    val array = Arguments.createArray()
    for (i in 0 until length()) {
        when (val value = get(i)) {
            null, JSONObject.NULL -> array.pushNull()
            is Boolean -> array.pushBoolean(value)
            is Int -> array.pushInt(value)
            is Long -> array.pushDouble(value.toDouble())
            is Double -> array.pushDouble(value)
            is Float -> array.pushDouble(value.toDouble())
            is String -> array.pushString(value)
            is JSONArray -> array.pushArray(value.toReadableArray())
            is JSONObject -> array.pushMap(value.toReadableMap())
            else -> array.pushString(value.toString())
        }
    }

    return array
}

/**
 * Goes through toHashMap, so a round trip from toReadableMap need not restore the original number
 * types, because Longs were already turned into doubles.
 */
fun ReadableMap.toJSONObject(): JSONObject = JSONObject(toHashMap())

/**
 * Goes through toArrayList into the JSONArray collection constructor, with the same number-type
 * caveat as toJSONObject.
 */
fun ReadableArray.toJSONArray(): JSONArray = JSONArray(toArrayList())
