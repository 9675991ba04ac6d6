/*
 * Hosts the Flutter UI and binds a method channel, named by WifiProvisioningChannel.NAME, to a
 * WifiProvisioningChannel built with this activity. Permission results go to that object first,
 * and it is disposed when the activity is destroyed.
 */
package com.zenledor.emscloud

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var provisioning: WifiProvisioningChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        provisioning = WifiProvisioningChannel(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            WifiProvisioningChannel.NAME
        ).setMethodCallHandler(provisioning)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a true result consumes the callback; false, or a missing channel object, falls
        // through to the superclass.
        if (provisioning?.onRequestPermissionsResult(requestCode, grantResults) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        provisioning?.dispose()
        super.onDestroy()
    }
}
