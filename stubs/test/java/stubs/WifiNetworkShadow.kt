// Stand-in for a piece of the Android platform that Robolectric lacks on the JVM (not the platform
// itself): android.net.Network.getAllByName, the Wi-Fi network's DNS lookup behind
// HotspotSetup.wifiDns, calls a libcore method the JVM does not have. This shadow resolves the name
// the JVM's way, through the hosts file given to the test JVM. Registered in robolectric.properties.
package stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class WifiNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
