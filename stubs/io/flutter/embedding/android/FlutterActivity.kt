/*
 * Stand-in for the Flutter engine's FlutterActivity: owns the in-process messenger and, when
 * created, hands a Registrar (that messenger, this activity) to the app's plugin registrant.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    val messenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = messenger
            override fun activity() = this@FlutterActivity
        })
    }
}
