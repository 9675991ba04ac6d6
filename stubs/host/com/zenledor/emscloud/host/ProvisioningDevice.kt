// Stand-in for the provisioning device, a device that is not rebuilt here: its hotspot's SSID and
// password, and its local HTTP API on loopback at the port of the emscloud.provisioning.url
// setting, serving the four paths that WifiProvisioningChannel allows, JSON in and out.
package com.zenledor.emscloud.host

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ProvisioningDevice {
    const val SSID = "TNEMS_0001"
    const val PASSWORD = "abcd1234"
    private val attempts = ConcurrentHashMap<String, String>()
    val server: HttpServer by lazy {
        val port = URI(System.getProperty("emscloud.provisioning.url")).port
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/provisioning/v1/") { exchange ->
                val path = exchange.requestURI.path
                val (status, body) = when {
                    path == "/provisioning/v1/info" -> 200 to """{"ssid":"$SSID"}"""
                    path == "/provisioning/v1/networks" ->
                        200 to """[{"ssid":"home","rssi":-52},{"ssid":"office","rssi":-71}]"""
                    path == "/provisioning/v1/attempts" && exchange.requestMethod == "POST" -> {
                        val id = UUID.randomUUID().toString()
                        attempts[id] = exchange.requestBody.readBytes().decodeToString()
                        201 to """{"id":"$id"}"""
                    }
                    else -> attempts[path.removePrefix("/provisioning/v1/attempts/")]?.let { 200 to it }
                        ?: (404 to """{"error":"not found"}""")
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}
