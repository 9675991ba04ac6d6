// Stand-in for the one part of android.net.Network that the Android host here lacks: the JVM has
// no InetAddress.getAllByNameOnNet, so names are resolved with InetAddress.getAllByName.
package com.zenledor.emscloud.host

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    /**
     * Resolves the same way whichever Network it is called on, unlike Android, which resolves on
     * that network.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
