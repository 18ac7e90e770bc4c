/*
 * Exposes Bluetooth LE advertising and a few device checks to Flutter over the
 * "peldebex/bt_broadcast" method channel. onMethodCall matches each method name case-insensitively
 * and hands it to a handler that answers through the Result, sometimes later from an advertiser
 * callback. A broadcast request turns the payload and address into manufacturer data and stops
 * whatever this instance last started. It then advertises through the AdvertisingSet API on
 * Android O and later, or through the legacy startAdvertising API. The callbacks of the current
 * advertisement are kept in fields so the next start or stop can cancel it, and success and
 * failure counters decide whether the AdvertisingSet path is still tried.
 */
package com.peldebex.fplugin.bt_broadcast

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.provider.Settings
import android.util.Log

import androidx.core.content.PermissionChecker

import com.peldebex.jingzhe.firecracker.util.BLEUtil
import com.peldebex.jingzhe.firecracker.util.Hex

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class BtBroadcastPlugin : MethodCallHandler {
    /**
     * AdvertisingSet and stopAdvertisingSet exist only from API 26 (O), so the new path and its
     * cleanup are gated on this.
     */
    private val supportNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Counts AdvertisingSet starts reported with status 0; once above zero, the new API is never
     * ruled out again.
     */
    var newApiSuccessTimes = 0

    /**
     * Counts AdvertisingSet start failures since the last success; a success resets it to 0.
     */
    var newApiFailTimes = 0

    /**
     * The Handler is created only once this thread's looper is ready, so handler stays null until
     * then.
     */
    private val thread = object: HandlerThread("BtBroadcast") {
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            handler = Handler(looper)
        }
    }
    private var handler: Handler? = null

    init {
        // Started after handler's initializer, which would otherwise overwrite the looper's handler.
        thread.start()
    }

    companion object {
        /**
         * Shared by all instances and set at registration; the location and permission methods
         * depend on it being non-null.
         */
        var activity: Activity? = null
        val TAG = "BtBroadcast"

        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "peldebex/bt_broadcast")
            channel.setMethodCallHandler(BtBroadcastPlugin())
            activity = registrar.activity()
        }
    }

    /**
     * Callback of the legacy advertisement last started, needed to stop that same advertisement.
     */
    private var adCallback: AdvertiseCallback? = null

    /**
     * Callback of the advertising set last started, needed by stopAdvertisingSet.
     */
    private var adCallbackSet: AdvertisingSetCallback? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method.equals("enableBT", true)) {
            enableBT(result = result)
        } else if (call.method.equals("supportNewApi", true)) {
            result.success(supportNewApi)
        } else if (call.method.equals("newApiFailTimes", true)) {
            result.success(newApiFailTimes)
        } else if (call.method.equals("newApiSuccessTimes", true)) {
            result.success(newApiSuccessTimes)
        } else if (call.method.equals("systemVersionCode", true)) {
            result.success("${Build.VERSION.RELEASE}/${Build.VERSION.INCREMENTAL}")
        } else if (call.method.equals("startBroadcast", true)) {
            startBroadcast(call = call, result = result)
        } else if (call.method.equals("stopBroadcast", true)) {
            stopBroadcast(result = result)
        } else if (call.method.equals("isLocatingEnable", true)) {
            val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var flag = false
            // isLocationEnabled needs API 28; older versions count location as on when at least
            // one provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flag = locationManager.isLocationEnabled
            } else {
                flag = locationManager.getProviders(true).isNotEmpty()
            }
            result.success(flag)
        } else if (call.method.equals("toLocationPage", true)) {
            // Reports false when there is no activity or when startActivity throws, for example if
            // no settings screen handles the intent.
            var flag = true
            try {
                activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: Exception) {
                flag = false
            }
            if (activity == null) {
                flag = false
            }
            result.success(flag)
        } else if (call.method.equals("checkPermission", true)) {
            if (activity == null) {
                result.success(false)
                return
            }
            val permission = call.argument<String>("permission")
            if (permission == null || permission.isEmpty()) {
                result.success(false)
                return
            }
            // Checks the permission against the activity's context; the result is true only for
            // PERMISSION_GRANTED.
            val code = PermissionChecker.checkCallingOrSelfPermission(activity!!, permission)
            result.success(code == PackageManager.PERMISSION_GRANTED)
        } else {
            result.notImplemented()
        }
    }

    private fun enableBT(result: Result) {
        val ba = BluetoothAdapter.getDefaultAdapter()
        if (ba == null) {
            result.success(false)
            return
        }
        // Reports true whenever an adapter exists, without waiting for Bluetooth to come on or
        // checking what enable returns.
        ba.enable()
        result.success(true)
    }

    private fun startBroadcast(call: MethodCall, result: Result) {
        // Runs on the background thread once its handler exists; otherwise it runs directly on the
        // calling thread.
        val h = handler
        if (h != null) {
            h.post {
                doStartBroadcast(call, result)
            }
        } else {
            doStartBroadcast(call, result)
        }
    }

    private fun doStartBroadcast(call: MethodCall, result: Result) {
        // payload and address are required and throw if absent; the other arguments fall back to
        // defaults further down.
        val payload = call.argument<ByteArray>("payload")!!
        val address = call.argument<ByteArray>("address")!!
        val debug = call.argument<Boolean>("debug") ?: false
        val useNewApi = call.argument<Boolean>("useNewApi") ?: false
        val timeout = call.argument<Int>("timeout")
        val transfer = call.argument<Boolean>("transfer") ?: true
        val connectable = call.argument<Boolean>("connectable")
        val intervalLevel = call.argument<Int>("intervalLevel")
        val txPowerLevel = call.argument<Int>("txPowerLevel")
        val ba = BluetoothAdapter.getDefaultAdapter()
        if (ba == null) {
            result.success(false)
            return
        }
        val advertiser = ba.bluetoothLeAdvertiser
        if (advertiser == null) {
            result.success(false)
            return
        }
        // Cancels this instance's earlier advertisement first, so at most one advertisement
        // started here is active.
        stopAllBroadcast(advertiser = advertiser)

        val data = if (transfer) {
            // The buffer is sized as address plus payload plus five bytes, and
            // BLEUtil.get_rf_payload fills it; with transfer false the payload is sent unchanged.
            val rf = ByteArray(address.size + payload.size + 2 + 3)
            BLEUtil.get_rf_payload(address, address.size, payload, payload.size, rf, false)
            if (debug) {
                Log.d(TAG, "get_rf_payload, address: ${address.toHex()}, payload: ${payload.toHex()}, data: ${rf.toHex()}.")
            }
            rf
        } else payload

        // The first two bytes form a little-endian manufacturer ID and the rest becomes its data:
        // bytes 34 12 AA BB give ID 0x1234 and data AA BB.
        val id = (data[1].toInt() and 0xff shl 8) or (data[0].toInt() and 0xff)
        val param = ByteArray(data.size - 2)
        for (index in 0 until param.size) {
            param[index] = data[index + 2]
        }

        if (debug) {
            Log.d(TAG, Hex.encodeHexStr(data))
        }

        val ad = AdvertiseData.Builder()
                .addManufacturerData(id, param)
                .build()

        // The new API stays allowed after any success, or while fewer than 8 failures have
        // happened in a row; an eighth straight failure with no earlier success sends later calls
        // to the legacy path.
        val newApiAllowed = newApiSuccessTimes > 0 || newApiFailTimes < 8

        if (useNewApi && newApiAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val scannable = call.argument<Boolean>("scannable")
            val periodical = call.argument<Boolean>("periodical") ?: true
            val legacyMode = call.argument<Boolean>("legacyMode")
            val interval = call.argument<Int>("interval")
            val txPower = call.argument<Int>("txPower")

            val advertisingSetCallback = object : AdvertisingSetCallback() {
                override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
                    // The Flutter result is answered here, once the stack reports the start.
                    val success = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
                    if (debug) {
                        val msg = "onAdvertisingSetStarted: ${Hex.encodeHexStr(data)}, txPower: $txPower, status: $status, set: $advertisingSet, release: ${Build.VERSION.RELEASE}, incremental: ${Build.VERSION.INCREMENTAL}, codeName: ${Build.VERSION.CODENAME}"
                        if (success) {
                            Log.d(TAG, msg)
                        } else {
                            Log.e(TAG, msg)
                        }
                    }
                    if (!success) {
                        ++newApiFailTimes
                    } else {
                        ++newApiSuccessTimes
                        newApiFailTimes = 0
                    }
                    result.success(success)
                }

                override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
                    if (debug) {
                        Log.d(TAG, "onAdvertisingSetStopped: ${Hex.encodeHexStr(data)}, set: $advertisingSet.")
                    }
                }
            }
            val builtParameters = AdvertisingSetParameters.Builder()
                    .setLegacyMode(legacyMode ?: false)
                    .setConnectable(connectable ?: false)
                    .setScannable(scannable ?: true)
                    .setInterval(intervalLevel ?: AdvertisingSetParameters.INTERVAL_LOW)
                    .setTxPowerLevel(txPower ?: AdvertisingSetParameters.TX_POWER_HIGH)
                    .build()

            // An explicit interval argument is patched into the built parameters; if patching
            // fails, the parameters are used unchanged.
            val parameters = if (interval != null) setPrivateInterval(debug, builtParameters, interval) else builtParameters

            if (debug) {
                Log.d(TAG, "advertise parameters: $parameters.")
            }

            // With periodical true, the same manufacturer data is also sent as periodic
            // advertising; with false, both periodic arguments are null.
            val periodicParameters = if (!periodical) null else PeriodicAdvertisingParameters.Builder()
                    .setInterval(80)
                    .setIncludeTxPower(true)
                    .build()
            val periodicData = if (!periodical) null else ad
            // startAdvertisingSet takes its duration in 10 ms units, so a timeout of 3000 ms
            // becomes 300; 0 means no time limit.
            val dur = (timeout ?: 0) / 10
            advertiser.startAdvertisingSet(parameters,
                    ad, null, periodicParameters, periodicData,
                    dur, 0, advertisingSetCallback)
            // Stored only after the start call, so stopAllBroadcast can stop this set later.
            adCallbackSet = advertisingSetCallback
        } else {
            val advertiseCallback = object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    Log.e(TAG, "Failed start advertise: ${Hex.encodeHexStr(data)}")
                    // Both outcomes reply to Flutter from the callback, so the method's result
                    // arrives asynchronously.
                    result.success(false)
                }

                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    result.success(true)
                }
            }
            // intervalLevel picks the advertise mode here, while the new path passes it to
            // setInterval; the legacy path defaults to connectable, the new one to
            // non-connectable.
            val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(intervalLevel ?: AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(connectable ?: true)
                    .setTimeout(timeout ?: 0)
                    .setTxPowerLevel(txPowerLevel ?: AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build()
            advertiser.startAdvertising(settings, ad, advertiseCallback)
            adCallback = advertiseCallback
        }
    }

    // Patches the interval field directly inside the parcelled parameters.
    private fun setPrivateInterval(debug: Boolean, param: AdvertisingSetParameters, interval: Int): AdvertisingSetParameters {
        val parcel = Parcel.obtain()
        try {
            param.writeToParcel(parcel, 0)
            // Moves back 8 bytes from the end of the written parcel and overwrites the int stored
            // there with the requested interval.
            parcel.setDataPosition(parcel.dataPosition() - 8)
            parcel.writeInt(interval)
            parcel.setDataPosition(0)
            val patched = AdvertisingSetParameters.CREATOR.createFromParcel(parcel)
            // Reading the parcel back and comparing the interval shows whether the overwritten int
            // really was the interval field.
            return if (patched.interval == interval) {
                patched
            } else {
                Log.e(TAG, "setPrivateInterval failed, parcel may changed.")
                param
            }
        } catch (e: Throwable) {
            if (debug) {
                Log.e(TAG, "setPrivateInterval error: ", e)
            }
        } finally {
            parcel.recycle()
        }
        return param
    }

    private fun stopBroadcast(result: Result) {
        val ba = BluetoothAdapter.getDefaultAdapter()
        if (ba == null) {
            result.success(false)
            return
        }
        val advertiser = ba.bluetoothLeAdvertiser
        if (advertiser == null) {
            result.success(false)
            return
        }
        // Always replies true once an advertiser exists, whether or not anything was running.
        stopAllBroadcast(advertiser = advertiser)
        result.success(true)
    }

    private fun stopAllBroadcast(advertiser: BluetoothLeAdvertiser) {
        adCallback?.let {
            advertiser.stopAdvertising(it)
        }
        adCallback = null
        // Stopping the set callback is skipped below O, where adCallbackSet can never have been
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adCallbackSet?.let {
                advertiser.stopAdvertisingSet(it)
            }
            adCallbackSet = null
        }
    }
}
