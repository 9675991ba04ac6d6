/*
 * Joins a device's Wi-Fi hotspot for a Flutter method channel, then makes a few allowed HTTP calls
 * to the device over that network. A "connect" call passes a runtime permission check, which may
 * wait for onRequestPermissionsResult, and then asks ConnectivityManager for the hotspot. The
 * network callback stores the joined Network and answers the waiting Result. "request" runs HTTP
 * calls bound to that network on one background thread and posts the replies back to the main
 * looper. release cancels pending results, the callback and the network, and bumps networkRevision
 * so queued requests abort.
 */
package com.zenledor.emscloud

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors

class WifiProvisioningChannel(private val activity: Activity) : MethodChannel.MethodCallHandler {
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * permissionResult and permissionCall hold a connect call while the system permission dialog
     * is open; onRequestPermissionsResult or release takes them back out.
     */
    private var permissionResult: MethodChannel.Result? = null
    private var permissionCall: MethodCall? = null
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set only by dispose; replies posted from the worker thread check it before answering.
     */
    private var closed = false
    private var network: Network? = null
    /**
     * The callback registered for the current request; the callbacks compare themselves against it
     * to ignore events from a request that release has already replaced.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Waits for onAvailable or onUnavailable, or is cancelled by release.
     */
    private var connectResult: MethodChannel.Result? = null
    /**
     * Each release increments this; request captures it on the main thread, and the worker aborts
     * if it has changed.
     */
    @Volatile private var networkRevision = 0
    /**
     * The worker's in-flight connection, kept so release on the main thread can disconnect it.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                // Only one connect or permission flow may be pending at a time.
                if (connectResult != null || permissionResult != null) {
                    result.error("BUSY", "正在连接设备热点", null)
                    return
                }
                // Android 13 (TIRAMISU) and later need NEARBY_WIFI_DEVICES; earlier versions need
                // fine location.
                val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.NEARBY_WIFI_DEVICES
                } else {
                    Manifest.permission.ACCESS_FINE_LOCATION
                }
                val granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    connect(call, result)
                } else {
                    permissionResult = result
                    permissionCall = call
                    activity.requestPermissions(arrayOf(permission), PERMISSION_REQUEST)
                }
            }
            "request" -> request(call, result)
            "release" -> {
                release()
                result.success(null)
            }
            "openWifiSettings" -> {
                activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                result.success(null)
            }
            "openAppSettings" -> {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    )
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true for this class's own request code, so the caller can stop dispatching. Empty
     * grantResults, as when the dialog is dismissed, count as a denial.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        val result = permissionResult
        val call = permissionCall
        permissionResult = null
        permissionCall = null
        // Both fields are null if release ran while the dialog was open; release has already
        // answered that result.
        if (result == null || call == null) return true
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            connect(call, result)
        } else {
            result.error(
                "PERMISSION_DENIED",
                "请在应用设置中允许附近设备权限（旧版 Android 为定位权限）",
                null,
            )
        }
        return true
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        // Cancels any earlier hotspot request and pending results before starting a new one.
        release()
        // Below Android 10 (Q), WifiNetworkSpecifier is not available, so the user is sent to
        // Wi-Fi settings and "manual" is reported as true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            result.success(mapOf("manual" to true))
            return
        }
        val ssid = call.argument<String>("ssid") ?: ""
        val password = call.argument<String>("password") ?: ""
        val ssidBytes = ssid.toByteArray()
        // WPA2 passphrase rule: 8 to 63 printable ASCII characters (codes 32..126). For example,
        // "abcdefgh" passes, while 7 characters or any character outside that range fails.
        val validPassword = password.length in 8..63 && password.all { it.code in 32..126 }
        // The 32-byte limit counts UTF-8 bytes, so one CJK character uses 3 of them.
        if (!ssid.startsWith("TNEMS_") || ssidBytes.size > 32 || !validPassword) {
            result.error("INVALID_AP", "请输入设备标签上的热点密码（8 至 63 位）", null)
            return
        }
        // On Android 12L and earlier, location services must be switched on for the hotspot
        // request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            val locationManager = activity.getSystemService(LocationManager::class.java)
            if (!locationManager.isLocationEnabled) {
                result.error("LOCATION_DISABLED", "请先在系统设置中开启定位服务，再连接设备热点", null)
                return
            }
        }

        try {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()
            // Removing INTERNET lets the request match a hotspot that has no internet access.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            // Set before requestNetwork so the callbacks can find the result.
            connectResult = result
            val listener = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(available: Network) {
                    val owner = this
                    // Hops to the main thread so every state field is touched on one thread. After
                    // the first reply connectResult is null, so a later onAvailable only updates
                    // network.
                    main.post {
                        if (callback === owner) {
                            network = available
                            connectResult?.success(mapOf("manual" to false))
                            connectResult = null
                        }
                    }
                }
                override fun onUnavailable() {
                    val owner = this
                    main.post {
                        if (callback !== owner) return@post
                        connectResult?.error("AP_UNAVAILABLE", "未连接设备热点，请检查热点是否开启及密码是否正确", null)
                        connectResult = null
                        // connectResult is already null here, so release unregisters the callback
                        // without sending CANCELLED.
                        release()
                    }
                }
                override fun onLost(lost: Network) {
                    // Clears the network only if it is the one stored. The callback stays
                    // registered, so a later onAvailable can store a network again.
                    main.post { if (network == lost) network = null }
                }
            }
            callback = listener
            // After 60000 ms without a match, onUnavailable fires.
            connectivity.requestNetwork(request, listener, 60000)
        } catch (_: Exception) {
            // Cleared before release so that release does not also send CANCELLED to this result.
            connectResult = null
            release()
            result.error("AP_CONNECT_FAILED", "无法请求设备热点连接，请检查 Wi-Fi 和应用权限", null)
        }
    }

    private fun request(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path") ?: ""
        val method = call.argument<String>("method") ?: "GET"
        // Allowed calls: GET on info, networks, or attempts followed by exactly 36 hex or hyphen
        // characters; POST only on attempts. Any other method is rejected.
        val allowed = when (method) {
            "GET" -> path == "/provisioning/v1/info" ||
                path == "/provisioning/v1/networks" ||
                path.matches(Regex("/provisioning/v1/attempts/[0-9a-fA-F-]{36}"))
            "POST" -> path == "/provisioning/v1/attempts"
            else -> false
        }
        if (!allowed) {
            result.error("INVALID_REQUEST", "不支持的配网请求", null)
            return
        }

        // When no network is stored, such as after the manual path, the first network with Wi-Fi
        // transport is used.
        val boundNetwork = network ?: connectivity.allNetworks.firstOrNull {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (boundNetwork == null) {
            result.error("AP_DISCONNECTED", "设备热点已断开，请重新连接", null)
            return
        }

        val body = call.argument<String>("body")
        val bodyBytes = body?.toByteArray(Charsets.UTF_8)
        // The body may be at most 4096 UTF-8 bytes.
        if (bodyBytes != null && bodyBytes.size > 4096) {
            result.error("INVALID_REQUEST", "配网请求过大", null)
            return
        }
        val revision = networkRevision
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                // Abort if the hotspot was released after this request was queued.
                check(revision == networkRevision)
                connection = boundNetwork.openConnection(URL("$BASE_URL$path"), Proxy.NO_PROXY)
                    as HttpURLConnection
                activeConnection = connection
                // Checked again after activeConnection is set. A release between the first check
                // and the assignment would have missed this connection when disconnecting.
                check(revision == networkRevision)
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // With redirects turned off, the call stays on the bound hotspot URL.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Connection", "close")
                if (bodyBytes != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Fixed-length mode sends a Content-Length of exactly bodyBytes.size.
                    connection.setFixedLengthStreamingMode(bodyBytes.size)
                    connection.outputStream.use { it.write(bodyBytes) }
                }
                val statusCode = connection.responseCode
                // Non-2xx statuses read errorStream. It may be null, and then the body becomes
                // "{}".
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val responseBody = stream?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Responses are capped at 65536 bytes. A larger one throws here, is caught
                        // below, and is reported as LOCAL_IO.
                        require(output.size() + read <= 65536)
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                } ?: "{}"
                main.post { if (!closed) result.success(mapOf("statusCode" to statusCode, "body" to responseBody)) }
            } catch (_: Exception) {
                main.post { if (!closed) result.error("LOCAL_IO", "暂时无法与设备通信", null) }
            } finally {
                activeConnection = null
                connection?.disconnect()
            }
        }
    }

    private fun release() {
        // Incremented first so any worker still queued fails its revision check.
        networkRevision++
        activeConnection?.disconnect()
        permissionResult?.error("CANCELLED", "已取消热点连接", null)
        permissionResult = null
        permissionCall = null
        connectResult?.error("CANCELLED", "已取消热点连接", null)
        connectResult = null
        // unregisterNetworkCallback throws for a callback that is not registered, so the call is
        // wrapped.
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        network = null
    }

    fun dispose() {
        // Set before release so replies already posted by the worker are dropped. shutdownNow then
        // interrupts the worker and discards queued tasks.
        closed = true
        release()
        executor.shutdownNow()
    }

    companion object {
        const val NAME = "com.zenledor.emscloud/wifi_provisioning"
        /**
         * Matched in onRequestPermissionsResult to recognise this class's own permission dialog.
         */
        const val PERMISSION_REQUEST = 4801
        /**
         * The "emscloud.provisioning.url" system property can override the default base URL.
         */
        private val BASE_URL = System.getProperty("emscloud.provisioning.url", "http://192.168.4.1:18080")
    }
}
