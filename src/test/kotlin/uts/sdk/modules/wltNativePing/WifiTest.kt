/*
 * Checks the Wi-Fi snapshot, HTTP and settings functions under Robolectric, with each device state
 * set through shadows. connect grants fine location and puts a WifiInfo and a DhcpInfo on the
 * shadow WifiManager; assertConnected then compares every field of a snapshot function's JSON
 * against those values. The reason test sets every obstacle at once and lifts one at a time.
 * requestByWifi runs against a JDK HttpServer on a free local port, and the last test reads the
 * activity that openWifiSettings started.
 */
package uts.sdk.modules.wltNativePing

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The Wi-Fi, HTTP and settings functions of Index.kt, with the device set up through shadows. */
@RunWith(RobolectricTestRunner::class)
class WifiTest {
    /**
     * Getters, not stored values, so each test reaches the services of the application Robolectric
     * made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifiManager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun connect(ssid: String, bssid: String) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setNetworkId(3)
        shadowOf(info).setRssi(-55)
        shadowOf(info).setLinkSpeed(300)
        shadowOf(info).setFrequency(5180)
        // The Wi-Fi address is the ip that getWifiSnapshot must report.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.23"))
        shadowOf(wifiManager).setConnectionInfo(info)
        val dhcp = DhcpInfo()
        dhcp.gateway = 0x0100007f
        dhcp.netmask = 0x00ffffff
        shadowOf(wifiManager).setDhcpInfo(dhcp)
    }

    private fun assertConnected(snapshot: () -> String, ip: String, gateway: String, netmask: String) {
        // The SSID is passed quoted, as WifiInfo reports it, and must come back as bare LabNet.
        connect("\"LabNet\"", "aa:bb:cc:dd:ee:ff")
        val wifi = JSONObject(snapshot())
        assertEquals("ok", wifi.getString("reason"))
        assertEquals("LabNet", wifi.getString("ssid"))
        assertEquals("aa:bb:cc:dd:ee:ff", wifi.getString("bssid"))
        assertEquals(-55, wifi.getInt("rssi"))
        assertEquals(300, wifi.getInt("linkSpeedMbps"))
        assertEquals(5180, wifi.getInt("frequencyMhz"))
        assertEquals(listOf(ip, gateway, netmask), listOf("ip", "gatewayIp", "netmask").map { wifi.getString(it) })
    }

    @Test
    fun getWifiSnapshotReadsTheConnectedNetwork() = assertConnected(::getWifiSnapshot, "127.0.0.23", "127.0.0.1", "255.255.255.0")

    @Test
    fun getWifiStatusSnapshotLeavesOutAddresses() = assertConnected(::getWifiStatusSnapshot, "", "", "")

    @Test
    fun reasonFollowsItsOrderWhileMessagePutsWifiFirst() {
        // Location off, Wi-Fi off and no permission all hold at first. Each check lifts one:
        // reason names the first check that still fails, in the order permission, location
        // service, Wi-Fi on, connected, while message names Wi-Fi off as long as Wi-Fi is
        // disabled.
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setLocationEnabled(false)
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(false)
        fun check(reason: String, message: String) {
            val wifi = JSONObject(getWifiSnapshot())
            assertEquals(reason, wifi.getString("reason"))
            assertEquals(message, wifi.getString("message"))
        }
        check("permission_denied", "Wi-Fi 未开启")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        check("location_service_off", "Wi-Fi 未开启")
        shadowOf(location).setLocationEnabled(true)
        check("wifi_off", "Wi-Fi 未开启")
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)
        // With no networks left, Wi-Fi is on but not connected.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()
        check("wifi_not_connected", "当前未连接 Wi-Fi")
        // Placeholders read as blank: the network id alone makes it associated, with no readable name.
        connect("<unknown ssid>", "02:00:00:00:00:00")
        // An unreadable name has a reason but an empty message.
        check("ssid_unreadable", "")
        val wifi = JSONObject(getWifiSnapshot())
        assertEquals("", wifi.getString("ssid"))
        assertEquals("", wifi.getString("bssid"))
    }

    @Test
    fun requestByWifiReturnsStatusAndBody() {
        // Port 0 lets the system pick a free port; the handler answers 200 with a body for /hello
        // and 404 with a body for any other path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/hello"
            val body = (if (found) "hello" else "missing").toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The spaces around the URL check that it is trimmed.
            val ok = JSONObject(requestByWifi(" $base/hello ", 3000))
            assertTrue(ok.getBoolean("ok"))
            assertEquals(200, ok.getInt("statusCode"))
            assertEquals("hello", ok.getString("data"))
            val missing = JSONObject(requestByWifi("$base/nothing", 3000))
            // A 404 still reports its status code and the response body.
            assertEquals(404, missing.getInt("statusCode"))
            assertEquals("missing", missing.getString("data"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun requestByWifiRefusesOtherSchemesAndMissingWifi() {
        val ftp = JSONObject(requestByWifi("ftp://127.0.0.1/file", 3000))
        assertFalse(ftp.getBoolean("ok"))
        // A refused request reports statusCode -1 with the reason in errMsg.
        assertEquals(-1, ftp.getInt("statusCode"))
        assertEquals("Only http/https urls are supported", ftp.getString("errMsg"))
        // Networks are removed only after the scheme check, so the two refusals are tested apart.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()
        val none = JSONObject(requestByWifi("http://127.0.0.1:1/", 200))
        assertFalse(none.getBoolean("ok"))
        assertEquals("Wi-Fi network unavailable", none.getString("errMsg"))
    }

    @Test
    fun openWifiSettingsStartsTheWifiPanel() {
        assertTrue(openWifiSettings())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_WIFI, intent.action)
        // FLAG_ACTIVITY_NEW_TASK is what Android requires when an activity starts from a
        // non-activity context.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
