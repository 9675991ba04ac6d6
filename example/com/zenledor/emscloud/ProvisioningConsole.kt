// The start: launches MainActivity under Robolectric, the Android host here, beside the
// provisioning device's stand-in, and plays the app's Dart side, the phone's Wi-Fi and the
// permission dialog from lines typed on standard input (see README.md).
package com.zenledor.emscloud

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import com.zenledor.emscloud.host.ProvisioningDevice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ProvisioningConsole {
    /**
     * Autoflush is on, so each answer is written out as soon as it is printed, even when output is
     * piped.
     */
    private val out = PrintStream(System.out, true, "UTF-8")

    /**
     * Prints every reply, prefixed by its method name, and sets done so that run stops idling the
     * looper for it.
     */
    private class Answer(val method: String, val out: PrintStream) : MethodChannel.Result {
        var done = false
        private fun print(text: String) { out.println("$method -> $text"); done = true }
        override fun success(result: Any?) = print("success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = print("error $errorCode $errorMessage")
        override fun notImplemented() = print("notImplemented")
    }

    @Test
    fun run() {
        // Reading the lazy server starts the device's HTTP listener before the app can send it
        // anything.
        ProvisioningDevice.server
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val wifi = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val looper = shadowOf(Looper.getMainLooper())
        // Callbacks already resolved, so that each NetworkCallback registered by a connect is
        // answered once only.
        val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()
        // Starts at any request made during setup, so that one is never announced.
        var asked = shadowOf(activity).lastRequestedPermission
        var joining = mapOf<String, Any?>()
        // Reads standard input until it ends, skipping blank lines; each line is grant, deny, or a
        // method name and an optional JSON object.
        for (line in generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            if (method == "grant" || method == "deny") {
                val granted = method == "grant"
                // Granting in the shadow application as well as in the result array makes later
                // permission checks see the grant too.
                if (granted) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
            } else {
                // A line with no space gets "{}", so "release" sends an empty argument map.
                val json = JSONObject(line.substringAfter(' ', "{}"))
                val arguments = json.keys().asSequence().associateWith { json.get(it) }
                // Remembered so the callback step below can tell whether the device's hotspot
                // would be found.
                if (method == "connect") joining = arguments
                val answer = Answer(method, out)
                activity.flutterEngine!!.dartExecutor.binaryMessenger
                    .send(WifiProvisioningChannel.NAME, MethodCall(method, arguments), answer)
                // request answers from its worker thread through the main looper.
                repeat(if (method == "request") 3000 else 1) { if (!answer.done) { looper.idle(); Thread.sleep(10) } }
            }
            // Identity comparison announces each new request object once, however many lines
            // follow it.
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let {
                asked = it
                out.println("permission asked: ${it.requestedPermissions.joinToString()} (code ${it.requestCode}); type grant or deny")
            }
            for (callback in wifi.networkCallbacks - answered) {
                answered += callback
                // Found only when both values match the device's, e.g. password "abcd123" leads to
                // onUnavailable.
                val found = joining["ssid"] == ProvisioningDevice.SSID && joining["password"] == ProvisioningDevice.PASSWORD
                if (found) callback.onAvailable(ShadowNetwork.newInstance(1)) else callback.onUnavailable()
            }
            // Runs work the callbacks posted before any newly opened screens are looked for.
            looper.idle()
            // nextStartedActivity gives null once none remain, which ends the sequence.
            generateSequence { shadowOf(activity).nextStartedActivity }
                .forEach { out.println("screen opened: ${it.action} ${it.dataString ?: ""}") }
        }
        // Once input ends, the activity is torn down and posted work is run, so teardown replies
        // are printed.
        controller.pause().stop().destroy()
        looper.idle()
        out.println("activity destroyed")
    }
}
