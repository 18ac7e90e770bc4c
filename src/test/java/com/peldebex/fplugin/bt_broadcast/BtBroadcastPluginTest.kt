/*
 * Robolectric tests that drive BtBroadcastPlugin as the Dart side does: each test sends calls on
 * "peldebex/bt_broadcast" through the activity's messenger and checks the replies and what reached
 * Robolectric's Bluetooth shadows. Before each test, start() builds MainActivity, whose creation
 * registers the plugin. It also swaps the adapter's GATT service for a proxy that records each
 * advertising-set start and its thread, and that throws while fail is set. call() keeps idling the
 * main looper until a reply arrives. JUnit builds a new instance per test, so starts, startThread
 * and fail begin empty each time.
 */
package com.peldebex.fplugin.bt_broadcast

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.IBluetooth
import android.bluetooth.IBluetoothGatt
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.provider.Settings
import com.peldebex.custom.imagination.imagination.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BtBroadcastPluginTest {
    /**
     * Set in start(); its messenger carries every call the tests make.
     */
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads the adapter afresh, including after a test disables it.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The shadow of the adapter's LE advertiser, read for the last legacy advertising data and the
     * legacy and advertising-set request counts.
     */
    private val advertiser get() = Shadow.extract<ShadowBluetoothLeAdvertiser>(adapter.bluetoothLeAdvertiser)

    /** The arguments of each advertising-set start that reached the device's GATT service. */
    private val starts = ArrayList<Array<Any?>>()

    /**
     * The thread name of the last recorded start; the legacy test expects "BtBroadcast", so starts
     * do not run on the test thread.
     */
    private var startThread: String? = null

    /** Makes the device's GATT service refuse each start. */
    private var fail = false

    // Address "123" and payload "456789"; the frame's first two bytes, d8 87, give the id.
    private val address = "123".toByteArray()
    private val payload = "456789".toByteArray()
    /**
     * The expected manufacturer data in hex after those two id bytes; the debug log shows it
     * prefixed by d887.
     */
    private val frameData = "02900f94528543062971bfc6"

    @Before
    fun start() {
        // setup() runs onCreate, which registers the plugin through GeneratedPluginRegistrant, so
        // the channel has a handler before the first call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tests that start broadcasts need an advertiser; startAndStopReplyFalseWithNoAdvertiser
        // turns the adapter off again to get none.
        adapter.enable()
        // The device records the starts it gets, and has the periodic advertising that
        // Robolectric's adapter lacks.
        val gatt = adapter.bluetoothGatt!!
        ReflectionHelpers.setField(shadowOf(adapter), "ibluetoothGatt", proxy(IBluetoothGatt::class.java) { method, args ->
            if (method.name == "startAdvertisingSet") {
                starts.add(args)
                startThread = Thread.currentThread().name
                // The start is recorded before throwing, so lastParameters() and starts see failed
                // starts too; a failing start is not forwarded, and Robolectric's advertiser never
                // counts it.
                if (fail) throw RemoteException()
            }
            try {
                // Each call that does not throw above goes to the original service, so the
                // advertiser shadow still tracks starts and stops.
                method.invoke(gatt, *args)
            } catch (e: InvocationTargetException) {
                // Rethrows the service's own exception, not reflection's wrapper, so the caller
                // gets the exception as the service threw it.
                throw e.targetException
            }
        })
        // Answers true for isLePeriodicAdvertisingSupported and false for every other call.
        ReflectionHelpers.setField(adapter, "mService", proxy(IBluetooth::class.java) { method, _ -> method.name == "isLePeriodicAdvertisingSupported" })
    }

    /**
     * A call with no arguments hands answer an empty array, not null, so answer and the spread
     * into method.invoke need no null check.
     */
    private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m, args ?: arrayOf()) }

    /** Sends a call on the channel as the Dart side does and waits for its reply. */
    private fun call(method: String, vararg args: Pair<String, Any>): Any? {
        // Starts at NONE, not null, because null is a possible reply.
        val reply = AtomicReference<Any?>(NONE)
        // The reply can come from another thread, so it is held in an AtomicReference.
        activity.messenger.send("peldebex/bt_broadcast", MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(result)
            override fun notImplemented() = reply.set(NOT_IMPLEMENTED)
        })
        // After 5 s the loop gives up and returns NONE, so a missing reply fails an assertion and
        // does not hang the test.
        val deadline = System.currentTimeMillis() + 5000
        do {
            // Runs the tasks posted to the main looper; the sleep gives other threads time to post
            // or reply.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (reply.get() === NONE && System.currentTimeMillis() < deadline)
        return reply.get()
    }

    /**
     * mapOf keeps the last value for a key, so pairs in args override the default address and
     * payload.
     */
    private fun broadcast(vararg args: Pair<String, Any>) = call("startBroadcast", "address" to address, "payload" to payload, *args)

    /**
     * Index 0 of startAdvertisingSet's arguments, from the last recorded start, failed ones
     * included.
     */
    private fun lastParameters() = starts.last()[0] as AdvertisingSetParameters

    /**
     * Checks that the advertisement has exactly one manufacturer id and that its bytes, in hex,
     * equal data.
     */
    private fun assertAdvertised(id: Int, data: String, ad: AdvertiseData) {
        assertEquals(listOf(id), (0 until ad.manufacturerSpecificData.size()).map { ad.manufacturerSpecificData.keyAt(it) })
        assertEquals(data, ad.manufacturerSpecificData[id].toHex())
    }

    @Test
    fun startRegistersThePluginWithTheRunningActivity() {
        assertSame(activity, BtBroadcastPlugin.activity)
        // Nothing has failed yet after setup.
        assertEquals(0, call("newApiFailTimes"))
    }

    @Test
    fun enableBTTurnsBluetoothOnWhereAnAdapterExists() {
        adapter.disable()
        assertEquals(true, call("enableBT"))
        assertTrue(adapter.isEnabled)
        // With Bluetooth unsupported, the same call replies false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(false, call("enableBT"))
    }

    @Test
    fun supportNewApiFromO() {
        assertEquals(true, call("supportNewApi"))
    }

    @Test
    fun countersFollowAdvertisingSetStarts() {
        assertEquals(true, broadcast("useNewApi" to true))
        fail = true
        assertEquals(false, broadcast("useNewApi" to true))
        // One success and one failure, each counted once.
        assertEquals(1, call("newApiSuccessTimes"))
        assertEquals(1, call("newApiFailTimes"))
        fail = false
        broadcast("useNewApi" to true)
        // The success after a failure brings the fail count back to 0.
        assertEquals(0, call("newApiFailTimes"))
    }

    @Test
    fun systemVersionCodeIsReleaseAndIncremental() {
        assertEquals("${Build.VERSION.RELEASE}/${Build.VERSION.INCREMENTAL}", call("systemVersionCode"))
    }

    @Test
    fun legacyPathAdvertisesTheRfFrameWithTheGivenSettings() {
        assertEquals(true, broadcast("debug" to true, "intervalLevel" to AdvertiseSettings.ADVERTISE_MODE_BALANCED,
                "connectable" to false, "timeout" to 3000, "txPowerLevel" to AdvertiseSettings.ADVERTISE_TX_POWER_LOW))
        assertAdvertised(0x87d8, frameData, advertiser.lastAdvertisingData)
        val p = lastParameters()
        assertTrue(p.isLegacy)
        assertEquals(false, p.isConnectable)
        // ADVERTISE_MODE_BALANCED comes out as an interval of 400.
        assertEquals(400, p.interval)
        assertEquals(AdvertisingSetParameters.TX_POWER_LOW, p.txPowerLevel)
        // Index 5 is the duration in 10 ms units: a timeout of 3000 ms becomes 300.
        assertEquals(300, starts.last()[5])
        assertEquals("BtBroadcast", startThread)
        // The debug log holds the id bytes followed by the frame data.
        assertTrue(ShadowLog.getLogsForTag(BtBroadcastPlugin.TAG).any { it.msg.contains("d887$frameData") })
    }

    @Test
    fun legacyPathSendsThePayloadAsIsWithTransferFalseAndRepliesFalseOnFailure() {
        // With transfer false, the payload's first two bytes, low byte first, become the id 0x1234
        // and the rest, aabb, the data.
        assertEquals(true, broadcast("payload" to byteArrayOf(0x34, 0x12, 0xaa.toByte(), 0xbb.toByte()), "transfer" to false))
        assertAdvertised(0x1234, "aabb", advertiser.lastAdvertisingData)
        // Forty bytes do not fit a legacy advertisement, and the reply is false.
        assertEquals(false, broadcast("payload" to ByteArray(40), "transfer" to false))
    }

    @Test
    fun advertisingSetPathTakesItsParametersAndPeriodicData() {
        assertEquals(true, broadcast("useNewApi" to true, "connectable" to true, "scannable" to false, "intervalLevel" to 400,
                "txPower" to -7, "interval" to 480, "timeout" to 5000))
        val p = lastParameters()
        val ad = starts.last()[1] as AdvertiseData
        assertEquals(false, p.isLegacy)
        assertTrue(p.isConnectable)
        assertEquals(false, p.isScannable)
        // Android 15 parcels more fields after the interval, so the patch does not hold there.
        assertEquals(400, p.interval)
        assertEquals(-7, p.txPowerLevel)
        assertAdvertised(0x87d8, frameData, ad)
        // Periodic parameters are given, and the periodic data is the same object as the
        // advertising data.
        assertNotNull(starts.last()[3])
        assertSame(ad, starts.last()[4])
        // 5000 ms in 10 ms units.
        assertEquals(500, starts.last()[5])
        assertEquals(1, call("newApiSuccessTimes"))

        // Obtaining and recycling a parcel puts it at the head of the pool, so the next obtain
        // shows whether the patch recycled its own.
        val pooled = Parcel.obtain().apply { recycle() }
        broadcast("useNewApi" to true, "periodical" to false, "interval" to 480)
        // The interval patch hands its parcel back to the pool.
        assertSame(pooled, Parcel.obtain())
        // With periodical false, neither periodic parameters nor periodic data are passed.
        assertNull(starts.last()[3])
        assertNull(starts.last()[4])
    }

    @Test
    fun eightFailuresInARowWithNoSuccessSendLaterCallsToTheLegacyPath() {
        fail = true
        repeat(8) {
            assertEquals(false, broadcast("useNewApi" to true))
        }
        // The eighth failing call still went through the advertising-set path.
        assertEquals(false, lastParameters().isLegacy)
        fail = false
        assertEquals(true, broadcast("useNewApi" to true))
        // The ninth call, after eight failures and no success, goes the legacy way and succeeds.
        assertTrue(lastParameters().isLegacy)
        // The legacy start leaves both counters as they were.
        assertEquals(0, call("newApiSuccessTimes"))
        assertEquals(8, call("newApiFailTimes"))
    }

    @Test
    fun stopBroadcastStopsWhatWasLastStartedOnEitherPath() {
        broadcast()
        // A plain broadcast uses the legacy advertiser, counted apart from advertising sets.
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(true, call("stopBroadcast"))
        assertEquals(0, advertiser.advertisementRequestCount)
        broadcast("useNewApi" to true)
        assertEquals(1, advertiser.advertisingSetRequestCount)
        assertEquals(true, call("stopBroadcast"))
        assertEquals(0, advertiser.advertisingSetRequestCount)
    }

    @Test
    fun startAndStopReplyFalseWithNoAdvertiser() {
        adapter.disable()
        // With the adapter off and BLE scanning not always available, the tests expect no LE
        // advertiser.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        assertEquals(false, broadcast())
        assertEquals(false, call("stopBroadcast"))
    }

    @Test
    fun isLocatingEnableFollowsTheLocationSwitch() {
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        assertEquals(false, call("isLocatingEnable"))
    }

    @Test
    fun toLocationPageStartsLocationSettingsUnlessNoActivity() {
        assertEquals(true, call("toLocationPage"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Clearing the plugin's activity leaves toLocationPage nothing to start from.
        BtBroadcastPlugin.activity = null
        assertEquals(false, call("toLocationPage"))
    }

    @Test
    fun checkPermissionIsTrueOnlyWhenGranted() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        assertEquals(false, call("checkPermission", "permission" to permission))
        shadowOf(activity.application).grantPermissions(permission)
        assertEquals(true, call("checkPermission", "permission" to permission))
        // An empty or missing permission replies false.
        assertEquals(false, call("checkPermission", "permission" to ""))
        assertEquals(false, call("checkPermission"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertSame(NOT_IMPLEMENTED, call("bogus"))
    }

    private companion object {
        /**
         * Sentinels compared by identity: NONE means no reply yet, NOT_IMPLEMENTED stands for
         * notImplemented().
         */
        val NONE = Any()
        val NOT_IMPLEMENTED = Any()
    }
}
