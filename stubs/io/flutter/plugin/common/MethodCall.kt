/*
 * Stand-in for the Flutter engine's MethodCall: a method name and its arguments, a map by name.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
