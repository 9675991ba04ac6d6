/*
 * Drives WifiProvisioningChannel through MainActivity under Robolectric, playing the Dart side by
 * sending method calls and recording each reply as a string. JUnit builds a fresh instance, and so
 * a fresh activity, for every test. The send helper idles the main looper until a reply arrives.
 * Connect calls are sent without waiting, so the test can then answer the permission dialog or the
 * registered NetworkCallback itself. Requests reach the ProvisioningDevice HTTP server; two tests
 * put a temporary handler on one path and remove it in finally, so later tests get the device's
 * normal listing.
 */
package com.zenledor.emscloud

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.zenledor.emscloud.host.ProvisioningDevice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WifiProvisioningChannelTest {
    /**
     * setup() takes the activity through create, start and resume, so the engine and its channel
     * exist before any test sends a call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * A getter rather than a stored value, so every read sees the callbacks registered or
     * unregistered since the last one.
     */
    private val callbacks get() = shadowOf(connectivity).networkCallbacks
    /**
     * Reading the lazy server creates and starts it, so requests in every test find the device
     * listening.
     */
    private val device = ProvisioningDevice.server
    private val hotspot = mapOf("ssid" to ProvisioningDevice.SSID, "password" to ProvisioningDevice.PASSWORD)

    /** Sends a call as the Dart side does, runs the main looper until it is answered, and lists every answer. */
    private fun send(method: String, arguments: Map<String, String>? = null, wait: Boolean = true): List<String> {
        val answers = mutableListOf<String>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(WifiProvisioningChannel.NAME, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers += "$result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += errorCode }
                override fun notImplemented() { answers += "notImplemented" }
            })
        // With wait true this idles up to 500 times with 10 ms sleeps, about five seconds,
        // stopping once a reply is in. With wait false it still idles once. The returned list is
        // the live one the Result appends to, so a connect that replies later, after the
        // permission result or a network callback, still shows up in it.
        repeat(if (wait) 500 else 1) { if (answers.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return answers
    }

    private fun get(path: String) = send("request", mapOf("method" to "GET", "path" to path))

    /**
     * Defaults to NEARBY_WIFI_DEVICES, the permission connect is shown asking for below.
     */
    private fun grant(permission: String = NEARBY_WIFI_DEVICES) = shadowOf(activity.application).grantPermissions(permission)

    /**
     * Granting first lets connect register its callback without a dialog, and single() fails
     * unless exactly one callback was registered.
     */
    private fun joinHotspot() {
        grant()
        send("connect", hotspot, wait = false)
        callbacks.single().onAvailable(ShadowNetwork.newInstance(7))
    }

    @Test
    fun startRegistersTheChannel() = assertEquals(listOf("null"), send("release"))

    @Test
    fun connectAsksForThePermissionAndJoinsOnceGranted() {
        // No permission is granted here, so connect raises the dialog with request code 4801
        // instead of answering.
        val answers = send("connect", hotspot, wait = false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(4801 to listOf(NEARBY_WIFI_DEVICES), asked.requestCode to asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(4801, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        callbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{manual=false}"), answers)
    }

    @Test
    fun deniedOrDismissedPermissionFails() {
        val denied = send("connect", hotspot, wait = false)
        activity.onRequestPermissionsResult(4801, arrayOf(), intArrayOf(PERMISSION_DENIED))
        val dismissed = send("connect", hotspot, wait = false)
        // An empty result array is how a dismissed dialog reaches onRequestPermissionsResult, and
        // it fails the same way as a denial.
        activity.onRequestPermissionsResult(4801, arrayOf(), intArrayOf())
        assertEquals(listOf("PERMISSION_DENIED", "PERMISSION_DENIED"), denied + dismissed)
    }

    @Test
    fun secondConnectWhilePendingIsBusy() {
        send("connect", hotspot, wait = false)
        // The first connect is still waiting on the permission dialog, so the second is refused at
        // once rather than queued.
        assertEquals(listOf("BUSY"), send("connect", hotspot))
    }

    @Test
    fun connectRejectsAnInvalidHotspot() {
        grant()
        // Changing either the SSID or the password away from the device's values gives INVALID_AP
        // straight away, and the test never answers a network callback.
        assertEquals(listOf("INVALID_AP"), send("connect", hotspot + ("ssid" to "HOME_0001")))
        assertEquals(listOf("INVALID_AP"), send("connect", hotspot + ("password" to "abcd123")))
    }

    @Test
    fun hotspotNotFoundIsUnavailable() {
        grant()
        val answers = send("connect", hotspot, wait = false)
        callbacks.single().onUnavailable()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("AP_UNAVAILABLE"), answers)
        // An empty set shows the callback is unregistered once the hotspot is reported
        // unavailable.
        assertEquals(setOf<Any>(), callbacks)
    }

    @Test
    fun belowApi29TheUserJoinsByHand() {
        // On API 28, with ACCESS_FINE_LOCATION granted, connect answers manual=true at once and
        // opens the Wi-Fi settings screen for the user.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        grant(ACCESS_FINE_LOCATION)
        assertEquals(listOf("{manual=true}"), send("connect", hotspot))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun upToApi32LocationServicesMustBeOn() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        grant(ACCESS_FINE_LOCATION)
        // On API 32 the location permission alone is not enough; with location services switched
        // off, connect fails with LOCATION_DISABLED.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(listOf("LOCATION_DISABLED"), send("connect", hotspot))
    }

    @Test
    fun requestRelaysTheDeviceApiOverTheHotspot() {
        joinHotspot()
        // The reply's body is the device's JSON passed through as a string, so the asserted text
        // is a map of statusCode and body.
        assertEquals(listOf("{statusCode=200, body={\"ssid\":\"TNEMS_0001\"}}"), get("/provisioning/v1/info"))
        val posted = send("request", mapOf("method" to "POST", "path" to "/provisioning/v1/attempts", "body" to "{}")).single()
        // The attempt id is random, so it is cut from between "id":" and the next quote before the
        // exact reply is checked.
        val id = posted.substringAfter("\"id\":\"").substringBefore('"')
        assertEquals("{statusCode=201, body={\"id\":\"$id\"}}", posted)
        assertEquals(listOf("{statusCode=200, body={}}"), get("/provisioning/v1/attempts/$id"))
        // An id the device never issued gets its 404 and error body relayed rather than turned
        // into a channel error.
        val unknown = get("/provisioning/v1/attempts/00000000-0000-0000-0000-000000000000")
        assertEquals(listOf("{statusCode=404, body={\"error\":\"not found\"}}"), unknown)
    }

    @Test
    fun requestRejectsOtherCallsAndLargeBodies() {
        joinHotspot()
        // Only the listed GET and POST paths pass. Another path, POST on info and PUT are all
        // refused before any traffic, and so is a 4097-character body.
        assertEquals(listOf("INVALID_REQUEST"), get("/provisioning/v1/reboot"))
        assertEquals(listOf("INVALID_REQUEST"), send("request", mapOf("method" to "POST", "path" to "/provisioning/v1/info")))
        assertEquals(listOf("INVALID_REQUEST"), send("request", mapOf("method" to "PUT", "path" to "/provisioning/v1/info")))
        val large = mapOf("method" to "POST", "path" to "/provisioning/v1/attempts", "body" to "x".repeat(4097))
        assertEquals(listOf("INVALID_REQUEST"), send("request", large))
    }

    @Test
    fun withoutTheHotspotAnyWifiNetworkIsUsed() {
        // With no joinHotspot, the request succeeds over the networks Robolectric starts with.
        // Giving every network cellular-only capabilities leaves no usable one, so the same
        // request fails with AP_DISCONNECTED.
        assertEquals(listOf("{statusCode=200, body={\"ssid\":\"TNEMS_0001\"}}"), get("/provisioning/v1/info"))
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, cellular) }
        assertEquals(listOf("AP_DISCONNECTED"), get("/provisioning/v1/info"))
    }

    @Test
    fun aReplyOver64KiBIsALocalIoError() {
        // A context on the exact path wins over the device's broader /provisioning/v1/ one. It
        // sends 65537 bytes, one more than 64 × 1024, which the channel reports as LOCAL_IO.
        device.createContext("/provisioning/v1/networks") { it.sendResponseHeaders(200, 65537); it.responseBody.use { body -> body.write(ByteArray(65537)) } }
        try {
            joinHotspot()
            assertEquals(listOf("LOCAL_IO"), get("/provisioning/v1/networks"))
        } finally {
            device.removeContext("/provisioning/v1/networks")
        }
    }

    @Test
    fun releaseCancelsAPendingConnect() {
        grant()
        val answers = send("connect", hotspot, wait = false)
        // Release answers null itself, fails the waiting connect with CANCELLED and unregisters
        // its callback.
        assertEquals(listOf("null"), send("release"))
        assertEquals(listOf("CANCELLED"), answers)
        assertEquals(setOf<Any>(), callbacks)
    }

    @Test
    fun openWifiSettingsOpensTheWifiScreen() {
        assertEquals(listOf("null"), send("openWifiSettings"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun openAppSettingsOpensThisAppsDetails() {
        assertEquals(listOf("null"), send("openAppSettings"))
        val intent = shadowOf(activity).nextStartedActivity
        // The details screen is addressed by a package: URI naming the app's own package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.zenledor.emscloud", intent.action to intent.dataString)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() = assertEquals(listOf("notImplemented"), send("reboot"))

    @Test
    fun teardownCancelsPendingCallsAndSendsNoLaterReply() {
        val answering = CountDownLatch(1)
        val held = CountDownLatch(1)
        // The handler signals that the request has arrived, then blocks until held is released,
        // keeping the request in flight through teardown.
        device.createContext("/provisioning/v1/networks") { answering.countDown(); held.await(); it.sendResponseHeaders(204, -1) }
        try {
            val inFlight = send("request", mapOf("method" to "GET", "path" to "/provisioning/v1/networks"), wait = false)
            // Waiting for the handler ensures teardown happens while the request is really on the
            // wire, not before it is sent.
            assertTrue(answering.await(5, TimeUnit.SECONDS))
            val pending = send("connect", hotspot, wait = false)
            controller.pause().stop().destroy()
            // The pause and idle give any late reply from the blocked request a chance to be
            // posted. Exactly two CANCELLED answers then show that neither call replied twice.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("CANCELLED"), pending + inFlight)
        } finally {
            // Released in finally, so the server's handler thread is never left blocked for later
            // tests.
            held.countDown()
            device.removeContext("/provisioning/v1/networks")
        }
    }
}
