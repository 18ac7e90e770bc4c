/*
 * Stand-in for the Flutter engine's PluginRegistry: the Registrar that a plugin registers with.
 */
package io.flutter.plugin.common

import android.app.Activity

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun activity(): Activity?
    }
}
