// Stands in for the device's resolver: Android's libcore lookup bound to a network
// (InetAddress.getAllByNameOnNet) is absent on the JVM, so Network.openConnection resolves with the
// JVM's own InetAddress.getAllByName instead.
package uts.sdk.modules.wltNativePing

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
    /**
     * Robolectric runs this in place of Network.getAllByName, so addresses come from the JVM's
     * default resolver whatever network the Network object stands for, and a failed lookup throws
     * UnknownHostException.
     */
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
