// Stand-in for React Native's bridge: only the classes and members that this module and its host use.
// Maps and arrays are plain JVM objects here, as React Native's JavaOnlyMap and JavaOnlyArray are.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** The JavaScript side's modules by interface; whatever plays the JavaScript side puts them here. */
    val jsModules = HashMap<Class<*>, Any>()

    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsModules[jsInterface])
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(throwable: Throwable)
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap
}

interface ReadableMap {
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getArray(name: String): ReadableArray?
    fun getMap(name: String): ReadableMap?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
}

/** A missing key reads as null, and as an exception where the type has no null. */
class JavaOnlyMap(vararg entries: Pair<String, Any?>) : WritableMap {
    /**
     * Built from pairs here; React Native builds one through JavaOnlyMap.of with alternating keys
     * and values.
     */
    private val map = hashMapOf(*entries)

    override fun getString(name: String) = map[name] as String?
    override fun getBoolean(name: String) = map[name] as Boolean
    override fun getArray(name: String) = map[name] as ReadableArray?
    override fun getMap(name: String) = map[name] as ReadableMap?
    override fun toHashMap() = HashMap(map)
    override fun putInt(key: String, value: Int) { map[key] = value }
    override fun putString(key: String, value: String?) { map[key] = value }
    override fun toString() = map.toString()
}

class JavaOnlyArray(vararg items: ReadableMap) : ReadableArray {
    private val list = items.toList()

    override fun size() = list.size
    override fun getMap(index: Int) = list[index]
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
