/*
 * The app's plugin registrant, which the Flutter engine calls when the activity is created.
 */
package io.flutter.plugins

import com.peldebex.fplugin.bt_broadcast.BtBroadcastPlugin
import io.flutter.plugin.common.PluginRegistry.Registrar

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
        BtBroadcastPlugin.registerWith(registrar)
    }
}
