/*
 * Acts as a script rather than a test. It reads its settings from system properties, starts one
 * ping through either entry point and polls the snapshot every intervalMs until the run stops,
 * printing each result. A run in any mode other than exactly "fixed" is stopped once stopAfterSec
 * has passed. Afterwards every other function is called once, and its result is printed.
 */
package uts.sdk.modules.wltNativePing

import android.Manifest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the uni-app page's part: calls each function of Index.kt as the page does and prints what
 * it returns. Left out of the test run; started alone as the README shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class WltNativePingExample {
    /**
     * A missing or blank property gives the default; the numeric settings then go through toInt,
     * which throws on a value that isn't a whole number.
     */
    private fun property(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default

    private fun show(call: String, result: Any) = println("$call -> $result")

    @Test
    fun run() {
        // A page asks for the location permission before it reads Wi-Fi names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val host = property("host", "127.0.0.1")
        val countMode = property("countMode", "fixed")
        val count = property("count", "4").toInt()
        val intervalMs = property("intervalMs", "1000").toInt()
        val timeoutSec = property("timeoutSec", "1").toInt()
        val stopAfterSec = property("stopAfterSec", "5").toInt()
        if (property("byJs", "false").toBoolean()) {
            show("startPingByJs", startPingByJs(PingStartOptionsJSONObject().also {
                it.host = host
                it.countMode = countMode
                it.count = count
                it.intervalMs = intervalMs
                it.timeoutSec = timeoutSec
            }))
        } else {
            show("startPing", startPing(PingStartOptions(host, countMode, count, intervalMs, timeoutSec)))
        }

        val stopAt = System.currentTimeMillis() + stopAfterSec * 1000L
        // The loop ends only when a snapshot reports not running, so a fixed run is left to finish
        // on its own.
        while (true) {
            Thread.sleep(intervalMs.toLong())
            val snapshot = getPingSnapshot()
            show("getPingSnapshot", snapshot)
            if (!JSONObject(snapshot).getBoolean("running")) break
            // Once past stopAt, stopPing is sent again on every poll until the run reports it has
            // stopped.
            if (countMode != "fixed" && System.currentTimeMillis() >= stopAt) {
                show("stopPing", stopPing())
            }
        }
        show("clearPingLogs", clearPingLogs())
        show("getWifiStatusSnapshot", getWifiStatusSnapshot())
        show("getWifiSnapshot", getWifiSnapshot())
        show("requestByWifi", requestByWifi(property("url", "http://127.0.0.1:8000/"), property("timeoutMs", "5000").toInt()))
        show("openWifiSettings", openWifiSettings())
    }
}
