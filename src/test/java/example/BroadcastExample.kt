/*
 * The README's start, not one of the tests: starts MainActivity under Robolectric and plays the
 * Dart side's part, sending each call of -Dcalls on "peldebex/bt_broadcast" through the activity's
 * messenger and printing its reply. A word without '=' names a method, key=value words are its
 * arguments: payload and address in hex, true/false, ints, else text.
 */
package example

import android.os.Looper
import com.peldebex.custom.imagination.imagination.MainActivity
import com.peldebex.jingzhe.firecracker.util.Hex
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BroadcastExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calls = System.getProperty("calls").orEmpty().ifBlank {
            "enableBT systemVersionCode startBroadcast address=e7e7e7 payload=3412a1b2c3 debug=true stopBroadcast unknown"
        }
        val words = calls.trim().split(Regex("\\s+"))
        var i = 0
        while (i < words.size) {
            val method = words[i++]
            val args = LinkedHashMap<String, Any>()
            while (i < words.size && words[i].contains('=')) {
                val (key, value) = words[i++].split('=', limit = 2)
                args[key] = when {
                    key == "payload" || key == "address" -> value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                    value == "true" || value == "false" -> value.toBoolean()
                    else -> value.toIntOrNull() ?: value
                }
            }
            val reply = AtomicReference<String>()
            activity.messenger.send("peldebex/bt_broadcast", MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply.set("$result") }
                override fun notImplemented() { reply.set("notImplemented") }
            })
            val deadline = System.currentTimeMillis() + 5000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            } while (reply.get() == null && System.currentTimeMillis() < deadline)
            println("$method ${args.mapValues { (it.value as? ByteArray)?.let(Hex::encodeHexStr) ?: it.value }} -> ${reply.get() ?: "no reply"}")
        }
    }
}
