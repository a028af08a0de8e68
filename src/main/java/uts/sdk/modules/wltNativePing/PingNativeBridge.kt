/*
 * Runs a network probe by launching the system ping command on a background thread and turning its
 * text output into running statistics, a bounded log and a quality score. Separately, it reads the
 * device's Wi-Fi connection state and can send an HTTP GET pinned to a Wi-Fi network. Public entry
 * points are static methods that return JSON strings (or a Boolean), so callers poll for results
 * instead of receiving callbacks. A probe runs as startPing, then repeated getSnapshot polls, then
 * stopPing or the process ending; startPing is refused while a run is active. The worker thread
 * and the API calls share the counters, log buffer and process handle, and touch them only while
 * holding the single lock object, while the Wi-Fi and HTTP helpers keep no state between calls.
 */
package uts.sdk.modules.wltNativePing

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.dcloud.uts.UTSAndroid
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object PingNativeBridge {
    /** 最大日志缓存条数，避免长时间运行后内存无限增长。 */
    private const val MAX_LOGS = 200

    /** 当前 ping 进程句柄，停止检测时按需销毁。 */
    private var currentProcess: Process? = null

    /** 保护下列共享状态，避免后台线程和 API 调用并发读写。 */
    private val lock = Any()

    /** native 侧缓存的日志条目，最多保留 MAX_LOGS 条。 */
    private val logs = mutableListOf<PingLog>()

    /** 已收到回复的 time 值，用于统计时延。 */
    private val timeValues = ArrayList<Double>()

    /** 使用正则按行解析 ping 输出。 */
    private val successRegex = Regex("(?:icmp_seq|seq)[=\\s](\\d+).*?ttl[=\\s](\\d+).*?time[=\\s]([0-9.]+)", RegexOption.IGNORE_CASE)
    /**
     * Matches the ping summary line such as "4 packets transmitted, 3 received, 25% packet loss";
     * the groups are transmitted count, received count and loss percent, and the loss group allows
     * a minus sign.
     */
    private val summaryRegex = Regex("(\\d+)\\s+packets transmitted,\\s+(\\d+)(?:\\s+packets)?\\s+received,\\s+(-?[0-9.]+)%\\s+packet loss", RegexOption.IGNORE_CASE)
    /**
     * Matches the round-trip line ending in "= 10.1/12.3/15.0/1.2 ms"; the fourth group is
     * optional, so output with only min/avg/max still matches and leaves jitter unchanged.
     */
    private val rttRegex = Regex("=\\s*([0-9.]+)/([0-9.]+)/([0-9.]+)(?:/([0-9.]+))?\\s*ms", RegexOption.IGNORE_CASE)
    /**
     * handleLine tests these phrases only after the summary, rtt and reply patterns have failed,
     * and a hit ends the run with status "error".
     */
    private val hostErrorRegex = Regex("unknown host|bad address|name or service not known|cannot resolve", RegexOption.IGNORE_CASE)

    /** 标记当前探测是否仍在运行，用于后台线程循环控制。 */
    @Volatile private var running = false

    /** 当前探测生命周期状态，由 native 判断后返回给上层。 */
    @Volatile private var status = "idle"

    /** 已发送的最大icmp_seq，包括超时补齐的序号。 */
    private var sent = 0

    /** 当前生命周期内实际收到回复的次数。 */
    private var received = 0

    /** 已收到回复的序号集合，避免重复统计。 */
    private val receivedSeqSet = mutableSetOf<Int>()

    /** 当前累计丢包率。 */
    private var lossRate = 0.0

    /** 最小往返时延，单位毫秒。 */
    private var min = 0.0

    /** 平均往返时延，单位毫秒。 */
    private var avg = 0.0

    /** 最大往返时延，单位毫秒。 */
    private var max = 0.0

    /** 简化版 jitter，使用相邻两次 time 的差值均值。 */
    private var jitter = 0.0

    /** 当前检测的目标主机。 */
    private var currentHost = ""

    /** 检测模式：continuous 或 fixed。 */
    private var currentMode = "continuous"

    /** 上一次收到时延值，用于按相邻差值估算 jitter。 */
    private var lastTimeMs: Double? = null

    /** 最近一次收到回复的 icmp_seq，超时序号据此依次补齐。 */
    private var lastReplySeq = 0

    /** 最近一次状态或日志更新的毫秒时间戳。 */
    private var updatedAt = 0L

    /** 后台 ping 读取线程引用。 */
    private var workerThread: Thread? = null

    @JvmStatic
    fun startPing(host: String, countMode: String, count: Int, intervalMs: Int, timeoutSec: Int): String {
        // The whole check-and-start runs under the lock, so two concurrent calls cannot both pass
        // the running check.
        synchronized(lock) {
            if (running) {
                return buildSnapshotJson(false, "已有检测正在进行中")
            }
            if (host.isBlank()) {
                return buildSnapshotJson(false, "请输入域名或 IP")
            }
            // The reset happens before host and status are set, so the first snapshot of the new
            // run shows zero counters and an empty log.
            resetStateLocked()
            currentHost = host.trim()
            currentMode = if (countMode == "fixed") "fixed" else "continuous"
            status = "running"
            running = true
            updatedAt = System.currentTimeMillis()
            // Non-positive arguments fall back to defaults of 4 packets, a 1000 ms interval and a
            // 1 s reply timeout; for example, startPing(h, "fixed", 0, -5, 0) runs 4 pings spaced
            // 1 s apart.
            val finalCount = if (count <= 0) 4 else count
            val finalInterval = if (intervalMs <= 0) 1000 else intervalMs
            val finalTimeout = if (timeoutSec <= 0) 1 else timeoutSec
            // The worker starts before workerThread is assigned. It reads workerThread only inside
            // the lock, which this call holds until after the assignment, so its first
            // isCurrentRun check already sees itself.
            val worker = Thread {
                runPingLoop(currentHost, currentMode, finalCount, finalInterval, finalTimeout)
            }
            worker.name = "wlt-native-ping"
            worker.start()
            workerThread = worker
            return buildSnapshotJson(true, "检测已启动")
        }
    }

    @JvmStatic
    fun stopPing(): String {
        synchronized(lock) {
            // Returns early only when both flags show no run; after a completed or errored run it
            // reports success without changing the status.
            if (!running && status != "running") {
                return buildSnapshotJson(true, "当前没有进行中的检测")
            }
            // Setting running to false makes the worker's isCurrentRun false, so it drops out at
            // its next locked check and keeps this "stopped" status.
            status = "stopped"
            running = false
            // Destroying the process ends its output, so the worker's blocked readLine returns or
            // throws and the thread exits.
            currentProcess?.destroy()
            currentProcess = null
            updatedAt = System.currentTimeMillis()
            return buildSnapshotJson(true, "检测已停止")
        }
    }

    @JvmStatic
    fun getSnapshot(): String {
        // Taking the lock gives a consistent view of counters and logs, since the worker updates
        // them line by line under the same lock.
        synchronized(lock) {
            return buildSnapshotJson(true, "")
        }
    }

    @JvmStatic
    fun clearLogs(): String {
        synchronized(lock) {
            // Only the log buffer is cleared; sent, received and the timing statistics keep their
            // values, and later timeout fill-ins continue from lastReplySeq.
            logs.clear()
            updatedAt = System.currentTimeMillis()
            return buildSnapshotJson(true, "日志已清空")
        }
    }

    @JvmStatic
    fun getWifiSnapshot(): String {
        // Returns the full snapshot, including IP address, gateway and netmask.
        return buildWifiSnapshot(true)
    }

    @JvmStatic
    fun getWifiStatusSnapshot(): String {
        // Returns the same snapshot with the address fields as empty strings.
        return buildWifiSnapshot(false)
    }

    @SuppressLint("WifiManagerLeak", "WifiManagerPotentialLeak")
    private fun buildWifiSnapshot(includeNetworkAddress: Boolean): String {
        val result = JSONObject()
        result.put("ok", true)
        result.put("message", "")
        result.put("updatedAt", System.currentTimeMillis())
        try {
            val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("App context unavailable")
            val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val fineLocationGranted = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // NEARBY_WIFI_DEVICES exists only from API 33, so older releases count it as granted.
            val nearbyWifiGranted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                hasPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                true
            }
            val locationEnabled = isLocationEnabled(context, locationManager)
            val wifiEnabled = wifiManager.isWifiEnabled
            val activeNetwork = connectivityManager.getActiveNetwork()
            var activeNetworkIsWifi = false
            var hasWifiNetwork = false
            var wifiNetworkId = ""
            var capabilities = ""
            var internetValidated = false
            var captivePortal = false
            val allWifiNetworks = JSONArray()
            var activeNetworkWifiInfo: WifiInfo? = null
            // Per-network WifiInfo from transportInfo is read only on API 31 and later; below
            // that, activeNetworkWifiInfo stays null and the legacy WifiManager info is used.
            if (activeNetwork != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                activeNetworkIsWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                if (activeNetworkIsWifi && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val transportInfo = networkCapabilities?.transportInfo as? WifiInfo
                    if (transportInfo != null) {
                        activeNetworkWifiInfo = transportInfo
                    }
                }
            }
            // Scans every network, not only the active one, so Wi-Fi is still reported when
            // another transport is the default. The first Wi-Fi network supplies wifiNetworkId and
            // capabilities, and the validated and captive-portal flags become true if any Wi-Fi
            // network has them.
            @Suppress("DEPRECATION")
            for (network in connectivityManager.getAllNetworks()) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue
                }
                if (wifiNetworkId.isBlank()) {
                    wifiNetworkId = network.toString()
                }
                if (capabilities.isBlank()) {
                    capabilities = networkCapabilities.toString()
                }
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    internetValidated = true
                }
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                    captivePortal = true
                }
                allWifiNetworks.put(buildWifiNetworkDebug(network, networkCapabilities, network == activeNetwork))
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val transportInfo = networkCapabilities.transportInfo
                    // Used only when the active network gave no WifiInfo; the first Wi-Fi network
                    // carrying one wins.
                    if (activeNetworkWifiInfo == null && transportInfo is WifiInfo) {
                        activeNetworkWifiInfo = transportInfo
                    }
                }
                hasWifiNetwork = true
            }
            @Suppress("DEPRECATION")
            val legacyWifiInfo = wifiManager.getConnectionInfo()
            // Prefers the network-level info and falls back to the legacy connection info only
            // when the network-level info has neither SSID nor BSSID and the legacy info has one.
            val selectedWifiInfo = chooseBestWifiInfo(activeNetworkWifiInfo, legacyWifiInfo)
            val ssid = sanitizeSsid(selectedWifiInfo?.ssid ?: "")
            val bssid = sanitizeBssid(selectedWifiInfo?.bssid ?: "")
            val networkId = selectedWifiInfo?.networkId ?: -1
            val supplicantState = selectedWifiInfo?.supplicantState?.name ?: ""
            // Counts as connected when Wi-Fi is enabled and either a Wi-Fi network appeared in the
            // scan or the WifiInfo looks associated, so a Wi-Fi network with an unreadable SSID
            // still counts as connected.
            val connected = wifiEnabled && (hasWifiNetwork || isAssociatedWifiInfo(selectedWifiInfo, ssid, bssid))
            val ssidReadable = connected && ssid.isNotBlank()
            // Checks run in order and the first failing one names the reason. With permission
            // denied and Wi-Fi off, the reason is "permission_denied", while the message further
            // down reports Wi-Fi off first.
            val reason = when {
                !fineLocationGranted -> "permission_denied"
                !locationEnabled -> "location_service_off"
                !wifiEnabled -> "wifi_off"
                !connected -> "wifi_not_connected"
                !ssidReadable -> "ssid_unreadable"
                else -> "ok"
            }
            val rssi = selectedWifiInfo?.rssi ?: 0
            // An rssi of 0 is treated as no reading. On API 30 and later, the level uses
            // WifiManager's own scale; older releases map into five levels, 0 to 4.
            val signalLevel = if (connected && rssi != 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    wifiManager.calculateSignalLevel(rssi)
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.calculateSignalLevel(rssi, 5)
                }
            } else {
                0
            }
            val linkSpeedMbps = if (connected) {
                selectedWifiInfo?.linkSpeed ?: 0
            } else {
                0
            }
            val frequencyMhz = if (connected) {
                selectedWifiInfo?.frequency ?: 0
            } else {
                0
            }
            // Address fields are filled only for the full snapshot and only when connected; a zero
            // address becomes an empty string in formatIpAddress.
            val ip = if (includeNetworkAddress && connected) {
                formatIpAddress(@Suppress("DEPRECATION") selectedWifiInfo?.ipAddress ?: 0)
            } else {
                ""
            }
            val dhcpInfo = if (includeNetworkAddress && connected) {
                @Suppress("DEPRECATION")
                wifiManager.dhcpInfo
            } else {
                null
            }
            val gatewayIp = if (dhcpInfo != null) {
                @Suppress("DEPRECATION")
                formatIpAddress(dhcpInfo.gateway)
            } else {
                ""
            }
            val netmask = if (dhcpInfo != null) {
                @Suppress("DEPRECATION")
                formatIpAddress(dhcpInfo.netmask)
            } else {
                ""
            }
            result.put("connected", connected)
            // wifiAssociated mirrors connected, and permissionGranted and wifiApiPermissionGranted
            // further down mirror the two permission flags under other keys.
            result.put("wifiAssociated", connected)
            result.put("activeNetworkIsWifi", activeNetworkIsWifi)
            result.put("internetValidated", internetValidated)
            result.put("captivePortal", captivePortal)
            result.put("activeNetworkId", activeNetwork?.toString() ?: "")
            result.put("wifiEnabled", wifiEnabled)
            result.put("permissionGranted", fineLocationGranted)
            result.put("fineLocationGranted", fineLocationGranted)
            result.put("nearbyWifiGranted", nearbyWifiGranted)
            result.put("wifiApiPermissionGranted", nearbyWifiGranted)
            result.put("locationEnabled", locationEnabled)
            result.put("ssidReadable", ssidReadable)
            result.put("reason", reason)
            // SSID and BSSID are blanked when not connected, while networkId and supplicantState
            // are reported as read.
            result.put("ssid", if (connected) ssid else "")
            result.put("bssid", if (connected) bssid else "")
            result.put("networkId", networkId)
            result.put("supplicantState", supplicantState)
            result.put("wifiNetworkId", wifiNetworkId)
            result.put("allWifiNetworks", allWifiNetworks)
            result.put("capabilities", capabilities)
            result.put("ip", ip)
            result.put("gatewayIp", gatewayIp)
            result.put("netmask", netmask)
            result.put("rssi", rssi)
            result.put("signalLevel", signalLevel)
            result.put("linkSpeedMbps", linkSpeedMbps)
            result.put("frequencyMhz", frequencyMhz)
            result.put("apiLevel", android.os.Build.VERSION.SDK_INT)
            // The message checks Wi-Fi first, unlike reason, and is empty whenever connected is
            // true, even if the SSID is unreadable.
            result.put(
                "message",
                when {
                    !wifiEnabled -> "Wi-Fi 未开启"
                    !fineLocationGranted -> "请授予定位权限以读取 Wi-Fi 名称"
                    !locationEnabled -> "请开启系统定位服务"
                    connected -> ""
                    else -> "当前未连接 Wi-Fi"
                }
            )
        } catch (e: Exception) {
            result.put("ok", false)
            result.put("connected", false)
            result.put("wifiAssociated", false)
            result.put("activeNetworkIsWifi", false)
            result.put("internetValidated", false)
            result.put("captivePortal", false)
            result.put("wifiEnabled", false)
            result.put("permissionGranted", false)
            result.put("fineLocationGranted", false)
            result.put("nearbyWifiGranted", false)
            result.put("wifiApiPermissionGranted", false)
            result.put("locationEnabled", false)
            result.put("ssidReadable", false)
            result.put("reason", "error")
            result.put("ssid", "")
            result.put("bssid", "")
            result.put("networkId", -1)
            result.put("supplicantState", "")
            result.put("wifiNetworkId", "")
            result.put("capabilities", "")
            result.put("ip", "")
            result.put("gatewayIp", "")
            result.put("netmask", "")
            result.put("rssi", 0)
            result.put("signalLevel", 0)
            result.put("linkSpeedMbps", 0)
            result.put("frequencyMhz", 0)
            result.put("apiLevel", android.os.Build.VERSION.SDK_INT)
            result.put("errorClass", e::class.java.name)
            result.put("message", e.message ?: "Wi-Fi 信息读取失败")
        }
        return result.toString()
    }

    @JvmStatic
    fun openWifiSettings(): Boolean {
        try {
            // Returns false when there is no app context or when starting the activity throws, for
            // example if nothing handles the intent.
            val context = UTSAndroid.getAppContext() ?: return false
            val activity = UTSAndroid.getUniActivity()
            // On API 29 and later this opens the Wi-Fi settings panel; older releases open the
            // full Wi-Fi settings screen.
            val intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Intent(Settings.Panel.ACTION_WIFI)
            } else {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            }
            // NEW_TASK is needed when the launch goes through the application context, and it is
            // added in both branches.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent)
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Sends one GET over a Wi-Fi network even when another network is the default, and always
     * returns JSON. On success, the response fields are merged in with ok set to true; on any
     * failure, ok is false with statusCode -1, errMsg and errorClass. elapsedMs is written in
     * finally, so it is present on failures too.
     */
    @JvmStatic
    @SuppressLint("WifiManagerLeak", "WifiManagerPotentialLeak")
    fun requestByWifi(url: String, timeoutMs: Int): String {
        // Native-only implementation: pick a Wi-Fi Network and open HttpURLConnection on it.
        val startMs = System.currentTimeMillis()
        val result = JSONObject()
        result.put("ok", false)
        result.put("url", url)
        result.put("method", "GET")
        result.put("timeoutMs", timeoutMs)
        result.put("viaWifiNetwork", true)
        try {
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                throw IllegalArgumentException("Only http/https urls are supported")
            }
            val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("App context unavailable")
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val appWifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val connInfo = appWifiManager.getConnectionInfo()
            // The legacy connection info names the target network; an unreadable SSID or
            // placeholder BSSID becomes blank and then cannot match in findWifiNetwork.
            val targetSsid = sanitizeSsid(connInfo?.ssid ?: "")
            val targetBssid = sanitizeBssid(connInfo?.bssid ?: "")
            // For example, timeoutMs 0 becomes 10000 ms; the network request then waits at most
            // 5000 ms, and the worker join waits 11200 ms.
            val finalTimeoutMs = if (timeoutMs <= 0) 10000 else timeoutMs
            val activeNetwork = connectivityManager.getActiveNetwork()
            result.put("targetSsid", targetSsid)
            result.put("targetBssid", targetBssid)
            result.put("activeNetworkId", activeNetwork?.toString() ?: "")
            result.put("allWifiNetworks", buildAllWifiNetworksDebug(connectivityManager, activeNetwork))

            // First looks for an existing Wi-Fi network, then asks the system for one, waiting no
            // longer than the smaller of the timeout and 5 s.
            val selectedNetwork = findWifiNetwork(connectivityManager, targetSsid, targetBssid)
                ?: requestWifiNetwork(connectivityManager, minOf(finalTimeoutMs, 5000))
                ?: throw IllegalStateException("Wi-Fi network unavailable")
            result.put("selectedWifiNetworkId", selectedNetwork.toString())

            // Single-slot arrays carry the result or error out of the lambda; Thread.join makes
            // the worker's writes visible here.
            val out = arrayOfNulls<JSONObject>(1)
            val err = arrayOfNulls<Throwable>(1)
            val worker = Thread {
                try {
                    out[0] = executeGetOnNetwork(selectedNetwork, url, finalTimeoutMs)
                } catch (t: Throwable) {
                    err[0] = t
                }
            }
            worker.name = "wlt-wifi-http"
            worker.start()
            // The wait is the request timeout plus 1200 ms; if the worker is still alive after
            // that, it is interrupted and the call fails with SocketTimeoutException without
            // waiting for it to finish.
            worker.join((finalTimeoutMs + 1200).toLong())
            if (worker.isAlive) {
                worker.interrupt()
                throw SocketTimeoutException("Wi-Fi bound request timeout")
            }
            // A worker exception is rethrown unchanged, so its class and message reach errorClass
            // and errMsg.
            err[0]?.let { throw it }
            val successPayload = out[0] ?: throw IllegalStateException("Empty Wi-Fi bound response")
            // Copies statusCode, header, data, contentType and networkId from the worker's payload
            // over the fields filled in at the start.
            val iterator = successPayload.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                result.put(key, successPayload.opt(key))
            }
            result.put("ok", true)
        } catch (t: Throwable) {
            result.put("ok", false)
            result.put("statusCode", -1)
            result.put("errMsg", t.message ?: t::class.java.name)
            result.put("errorClass", t::class.java.name)
        } finally {
            result.put("elapsedMs", System.currentTimeMillis() - startMs)
        }
        return result.toString()
    }

    /**
     * On API 31 and later, returns the first Wi-Fi network whose own WifiInfo matches the BSSID
     * (ignoring case) or the exact SSID. Otherwise it returns the active network if that is Wi-Fi,
     * else the first Wi-Fi network seen, or null. Blank targets never match, so below API 31 or
     * with unreadable targets only the fallbacks apply.
     */
    private fun findWifiNetwork(connectivityManager: ConnectivityManager, targetSsid: String, targetBssid: String): Network? {
        var fallbackWifiNetwork: Network? = null
        var activeWifiNetwork: Network? = null
        @Suppress("DEPRECATION")
        for (network in connectivityManager.getAllNetworks()) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue
            }
            if (fallbackWifiNetwork == null) {
                fallbackWifiNetwork = network
            }
            if (network == connectivityManager.getActiveNetwork()) {
                activeWifiNetwork = network
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val transportInfo = networkCapabilities.transportInfo
                if (transportInfo is WifiInfo) {
                    val ssid = sanitizeSsid(transportInfo.ssid ?: "")
                    val bssid = sanitizeBssid(transportInfo.bssid ?: "")
                    val bssidMatch = targetBssid.isNotBlank() && bssid.equals(targetBssid, true)
                    val ssidMatch = targetSsid.isNotBlank() && ssid == targetSsid
                    if (bssidMatch || ssidMatch) {
                        return network
                    }
                }
            }
        }
        return activeWifiNetwork ?: fallbackWifiNetwork
    }

    /**
     * Asks the system for any Wi-Fi network without requiring validated internet, so a captive or
     * offline Wi-Fi qualifies. It returns the network first delivered to onAvailable within
     * waitMs, or null on timeout or error; the callback is unregistered in finally whether or not
     * a network arrived.
     */
    private fun requestWifiNetwork(connectivityManager: ConnectivityManager, waitMs: Int): Network? {
        val latch = CountDownLatch(1)
        val selected = arrayOfNulls<Network>(1)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                selected[0] = network
                latch.countDown()
            }
        }
        return try {
            connectivityManager.requestNetwork(request, callback)
            // The await result is ignored; on timeout, selected[0] is still null and that null is
            // returned.
            latch.await(waitMs.toLong(), TimeUnit.MILLISECONDS)
            selected[0]
        } catch (_: Throwable) {
            null
        } finally {
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Opens the URL through network.openConnection so the socket is bound to that network. It
     * applies one timeout to both connect and read, follows redirects, sends no-cache headers, and
     * returns status, headers, body and content type; the connection is disconnected in finally,
     * on exceptions too.
     */
    private fun executeGetOnNetwork(network: Network, url: String, timeoutMs: Int): JSONObject {
        val connection = network.openConnection(URL(url)) as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Accept", "*/*")
            connection.connect()

            val statusCode = connection.responseCode
            // Responses in 200–399 read the normal stream; other codes read errorStream, which may
            // be null and then gives an empty body. The whole body is read into memory as text.
            val stream = if (statusCode in 200..399) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val headers = JSONObject()
            // Null header names are skipped because JSONObject rejects a null name, and a header
            // with several values becomes one comma-joined string.
            for ((k, v) in connection.headerFields ?: emptyMap()) {
                if (k == null) continue
                val joined = v?.joinToString(",") ?: ""
                headers.put(k, joined)
            }

            val out = JSONObject()
            out.put("statusCode", statusCode)
            out.put("header", headers)
            out.put("data", body)
            out.put("contentType", connection.contentType ?: "")
            out.put("networkId", network.toString())
            return out
        } finally {
            connection.disconnect()
        }
    }

    /** 后台读取 ping 输出并持续落到统一快照缓存。 */
    private fun runPingLoop(host: String, countMode: String, count: Int, intervalMs: Int, timeoutSec: Int) {
        // This worker's run is over once stopPing or a host error clears running, or once a newer
        // startPing has replaced workerThread; from then on it leaves the shared state alone.
        // Called under lock.
        val isCurrentRun = { running && workerThread === Thread.currentThread() }
        try {
            // For example, continuous mode with a 2500 ms interval and a 2 s timeout gives "ping
            // -n -W 2 -i 2 host"; fixed mode with count 4 also adds "-c 4" before the host.
            val command = ArrayList<String>().apply {
                add("ping")
                add("-n")
                add("-W")
                add(timeoutSec.toString())
                add("-i")
                // The interval is passed in whole seconds: intervalMs is divided by 1000 with
                // truncation and raised to at least 1, so 500 and 1999 both give 1.
                add(Math.max(1, intervalMs / 1000).toString())
                if (countMode == "fixed") {
                    add("-c")
                    add(count.toString())
                }
                add(host)
            }
            // Merging stderr into stdout lets error text such as an unknown-host notice reach
            // handleLine through the same reader.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            synchronized(lock) {
                // If stopPing or a newer start ran while the process was launching, the new
                // process is killed here and never stored, since stopPing only destroys
                // currentProcess.
                if (!isCurrentRun()) return process.destroy()
                currentProcess = process
            }
            // readLine runs outside the lock, so a blocked read never holds it, and stopPing can
            // take the lock and destroy the process at any time.
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    // Each line is checked and handled under the lock, so once this run is no
                    // longer current, no further line changes the shared state.
                    synchronized(lock) {
                        if (!isCurrentRun()) return
                        handleLine(line ?: "")
                    }
                    line = reader.readLine()
                }
            }
            // The exit code from waitFor is not used; the locked block that follows decides the
            // final status.
            process.waitFor()
            synchronized(lock) {
                // Only the current run still marked "running" becomes "completed". A "stopped" set
                // by stopPing or an "error" set by handleLine is kept when the destroyed process's
                // output ends.
                if (!isCurrentRun()) return
                currentProcess = null
                if (status == "running") {
                    status = "completed"
                }
                running = false
                updatedAt = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            synchronized(lock) {
                // A stream closed by stopPing or by handleLine's host error is not a failed start.
                if (!isCurrentRun()) return
                // ProcessBuilder.start throws when the command cannot be run, and that message
                // ends up in the log before the status becomes "error".
                appendMetaLogLocked("Ping 启动失败: ${e.message ?: "未知错误"}")
                status = "error"
                running = false
                currentProcess?.destroy()
                currentProcess = null
                updatedAt = System.currentTimeMillis()
            }
        }
    }

    /** 逐行消费 ping 输出，解析成功/超时/汇总信息并更新快照缓存。 */
    private fun handleLine(rawLine: String) {
        // Matching uses the trimmed text, while logs keep rawLine unchanged.
        val line = rawLine.trim()
        if (line.isEmpty()) return
        // Its only caller, runPingLoop, already holds the lock; JVM monitors are reentrant, so
        // this nested lock does not block.
        synchronized(lock) {
            updatedAt = System.currentTimeMillis()
            // Order matters: summary and rtt lines are tested before the reply pattern, and the
            // host-error phrases only after all three fail, so a line matching one of these
            // patterns is never treated as an error.
            val summaryMatch = summaryRegex.find(line)
            if (summaryMatch != null) {
                // Groups that fail to parse keep the current value.
                val seqFromSummary = summaryMatch.groupValues[1].toIntOrNull() ?: sent
                val receivedFromSummary = summaryMatch.groupValues[2].toIntOrNull() ?: received
                val lossFromSummary = summaryMatch.groupValues[3].toDoubleOrNull() ?: lossRate

                // For example, replies for seq 1, 2 and 4 followed by "5 packets transmitted, 3
                // received, 40% packet loss": seq 4 already logged a timeout for 3, and this
                // summary logs a timeout for 5, sets sent to 5, received to 3 and lossRate to 40.
                fillMissingLogsLocked(seqFromSummary)
                sent = Math.max(sent, seqFromSummary)
                // received is taken from ping's own count instead of the local tally, and the loss
                // percentage is clamped to 0–100 since the pattern allows a negative number.
                received = receivedFromSummary
                lossRate = lossFromSummary.coerceIn(0.0, 100.0)
                appendMetaLogLocked(line)
                return
            }

            val rttMatch = rttRegex.find(line)
            if (rttMatch != null) {
                // ping's own rtt summary replaces the locally computed min, avg and max, and its
                // fourth value, when present, replaces jitter.
                min = rttMatch.groupValues[1].toDoubleOrNull() ?: min
                avg = rttMatch.groupValues[2].toDoubleOrNull() ?: avg
                max = rttMatch.groupValues[3].toDoubleOrNull() ?: max
                jitter = rttMatch.groupValues.getOrNull(4)?.toDoubleOrNull() ?: jitter
                appendMetaLogLocked(line)
                return
            }

            val successMatch = successRegex.find(line)
            if (successMatch != null) {
                // Fields that fail to parse fall back to 0; a seq of 0 makes the fill call below a
                // no-op.
                val seq = successMatch.groupValues[1].toIntOrNull() ?: 0
                val ttl = successMatch.groupValues[2].toIntOrNull() ?: 0
                val timeMs = successMatch.groupValues[3].toDoubleOrNull() ?: 0.0

                // Each sequence number between the last reply and this one is first logged as a
                // timeout, keeping the log in seq order.
                fillMissingLogsLocked(seq - 1)
                sent = Math.max(sent, seq)
                // A repeated reply for an already counted seq is still logged, but it is not
                // counted again or added to the timing statistics.
                if (!receivedSeqSet.contains(seq)) {
                    received += 1
                    receivedSeqSet.add(seq)
                    timeValues.add(timeMs)
                    updateTimingStatsLocked(timeMs)
                }
                appendLogLocked(
                    PingLog(
                        seq = seq,
                        success = true,
                        timeMs = timeMs,
                        ttl = ttl,
                        rawLine = rawLine,
                        timestamp = System.currentTimeMillis(),
                    )
                )
                // Taking the max keeps lastReplySeq from moving backwards when a late reply with a
                // lower seq arrives.
                lastReplySeq = Math.max(lastReplySeq, seq)
                // For example, sent 5 and received 4 give 20.0.
                lossRate = calculateLossRate(sent, received)
                return
            }

            // Clearing running here makes isCurrentRun false, so runPingLoop stops at its next
            // check and keeps "error" instead of setting "completed".
            if (hostErrorRegex.containsMatchIn(line)) {
                appendMetaLogLocked(rawLine)
                status = "error"
                running = false
                currentProcess?.destroy()
                currentProcess = null
                return
            }

            // Any other line is stored as a meta log with seq 0 and changes no counter.
            appendMetaLogLocked(rawLine)
        }
    }

    /** 当中间序号缺失时补一条超时日志，保证序号连续。 */
    private fun fillMissingLogsLocked(targetSeq: Int) {
        // A target at or below lastReplySeq does nothing. With lastReplySeq 2 and target 5, it
        // adds timeout logs for 3, 4 and 5, raises sent to at least 5 and recomputes lossRate.
        if (targetSeq <= lastReplySeq) return
        for (seq in (lastReplySeq + 1)..targetSeq) {
            sent = Math.max(sent, seq)
            appendLogLocked(
                PingLog(
                    seq = seq,
                    success = false,
                    timeMs = -1.0,
                    ttl = 0,
                    rawLine = "Request timeout for icmp_seq=$seq",
                    timestamp = System.currentTimeMillis(),
                )
            )
        }
        lossRate = calculateLossRate(sent, received)
        // Moving lastReplySeq up to the target keeps the same gap from being filled twice.
        lastReplySeq = Math.max(lastReplySeq, targetSeq)
    }

    /** 使用已收到的 time 值更新最小值、平均值、最大值和 jitter。 */
    private fun updateTimingStatsLocked(currentTimeMs: Double) {
        // handleLine adds the new value to timeValues before calling, so min, avg and max are
        // taken over all replies, including this one.
        if (timeValues.isEmpty()) {
            min = currentTimeMs
            avg = currentTimeMs
            max = currentTimeMs
            jitter = 0.0
            lastTimeMs = currentTimeMs
            return
        }
        min = timeValues.minOrNull() ?: currentTimeMs
        avg = timeValues.average()
        max = timeValues.maxOrNull() ?: currentTimeMs
        // Jitter is a running mean: the previous mean is weighted by size − 1, the new absolute
        // difference is added, and the sum is divided by size. For times 10, 20 and 14: the first
        // reply leaves jitter at 0 because lastTimeMs is null, the second gives (0×1 + 10) / 2 =
        // 5, and the third gives (5×2 + 6) / 3 ≈ 5.33.
        val previous = lastTimeMs
        if (previous != null) {
            if (timeValues.size == 1) {
                jitter = 0.0
            } else {
                val previousCount = timeValues.size - 1
                jitter = ((jitter * previousCount) + abs(currentTimeMs - previous)) / timeValues.size
            }
        }
        lastTimeMs = currentTimeMs
    }

    /** 把 ping 的概要/元信息行保存为无序号日志，供原始输出视图展示。 */
    private fun appendMetaLogLocked(rawLine: String) {
        // Meta logs always carry seq 0, success false, timeMs -1 and ttl 0.
        appendLogLocked(
            PingLog(0, false, -1.0, 0, rawLine, System.currentTimeMillis())
        )
    }

    /** 追加日志并限制上限，避免长期运行时缓存膨胀。 */
    private fun appendLogLocked(log: PingLog) {
        logs.add(log)
        // The oldest entries drop first, so after 250 appended lines the buffer holds the latest
        // 200.
        while (logs.size > MAX_LOGS) {
            logs.removeAt(0)
        }
        updatedAt = System.currentTimeMillis()
    }

    /** 重置单次检测所需的统计状态，开始新的 startPing 前调用。 */
    private fun resetStateLocked() {
        // Host, mode, status and updatedAt are left alone here because startPing sets them right
        // after. Clearing workerThread means no earlier worker can pass the identity check in
        // isCurrentRun.
        logs.clear()
        timeValues.clear()
        sent = 0
        received = 0
        receivedSeqSet.clear()
        lossRate = 0.0
        min = 0.0
        avg = 0.0
        max = 0.0
        jitter = 0.0
        lastReplySeq = 0
        lastTimeMs = null
        currentProcess = null
        workerThread = null
    }

    /** 构建统一 JSON 快照，上层轮询直接反序列化即可。 */
    private fun buildSnapshotJson(ok: Boolean, message: String): String {
        // Reads shared state without taking the lock itself; every caller in this object calls it
        // while holding the lock.
        val root = JSONObject()
        root.put("ok", ok)
        root.put("message", message)
        root.put("status", status)
        root.put("running", running)
        root.put("host", currentHost)
        root.put("countMode", currentMode)
        root.put("updatedAt", updatedAt)

        val summary = JSONObject()
        summary.put("sent", sent)
        summary.put("received", received)
        // Doubles are rounded to two decimals; timeout and meta logs keep a timeMs of -1.0.
        summary.put("lossRate", roundDouble(lossRate))
        summary.put("min", roundDouble(min))
        summary.put("avg", roundDouble(avg))
        summary.put("max", roundDouble(max))
        summary.put("jitter", roundDouble(jitter))
        // score and quality are recomputed on every snapshot from the current lossRate, avg and
        // jitter.
        summary.put("score", computeScore())
        summary.put("quality", computeQuality())
        root.put("summary", summary)

        val logsArray = JSONArray()
        for (item in logs) {
            val logObj = JSONObject()
            logObj.put("seq", item.seq)
            logObj.put("success", item.success)
            logObj.put("timeMs", roundDouble(item.timeMs))
            logObj.put("ttl", item.ttl)
            logObj.put("rawLine", item.rawLine)
            logObj.put("timestamp", item.timestamp)
            logsArray.put(logObj)
        }
        root.put("logs", logsArray)
        return root.toString()
    }

    /** 生成质量标签，根据评分、丢包、均值和 jitter 综合判定。 */
    private fun computeQuality(): String {
        // Until at least one reply has arrived, the label is "待检测" regardless of losses.
        if (sent <= 0 || received <= 0) return "待检测"
        val score = computeScore()
        val base = when {
            score >= 90 -> "优秀"
            score >= 75 -> "良好"
            score >= 60 -> "一般"
            else -> "差"
        }
        // The score band is then overridden by thresholds checked in order: the widest limits
        // force "差", the strictest limits demote "优秀" to "良好", and the middle limits demote "优秀"
        // or "良好" to "一般"; the first rule that returns wins.
        val isBad = lossRate > 5.0 || avg > 180.0 || jitter > 50.0
        if (isBad) return "差"
        val isGoodDowngrade = lossRate > 2.0 || avg > 120.0 || jitter > 30.0
        if (isGoodDowngrade && base == "优秀") return "良好"
        val isOkDowngrade = lossRate > 3.0 || avg > 150.0 || jitter > 40.0
        if (isOkDowngrade && (base == "优秀" || base == "良好")) return "一般"
        return base
    }

    /** 按丢包率、平均时延和 jitter 计算一个便于对比的综合分数。 */
    private fun computeScore(): Int {
        // Loss weighs 45%, average latency 35% and jitter 20%, each first mapped to 0–100. For
        // example, lossRate 1, avg 50 and jitter 10 map to 80, 83.33 and 90.91; the weighted sum
        // 36 + 29.17 + 18.18 = 83.35 is truncated to 83, which is the band "良好".
        if (sent <= 0 || received <= 0) return 0
        val lossScore = metricToScore(lossRate, 0.0, 5.0, true)
        val avgScore = metricToScore(avg, 20.0, 200.0, true)
        val jitterScore = metricToScore(jitter, 5.0, 60.0, true)
        val weighted = lossScore * 0.45 + avgScore * 0.35 + jitterScore * 0.20
        return weighted.toInt().coerceIn(0, 100)
    }

    /** 将单个指标映射到 0-100 分，便于统一评分。 */
    private fun metricToScore(value: Double, best: Double, worst: Double, lowerIsBetter: Boolean): Double {
        // Equal bounds would divide by zero, so they score 0. Between the bounds the score is
        // linear: avg 110 on the 20–200 scale gives (1 − 90/180) × 100 = 50.
        if (best == worst) return 0.0
        return if (lowerIsBetter) {
            when {
                value <= best -> 100.0
                value >= worst -> 0.0
                else -> ((1.0 - (value - best) / (worst - best)) * 100.0).coerceIn(0.0, 100.0)
            }
        } else {
            when {
                value >= best -> 100.0
                value <= worst -> 0.0
                else -> (((value - worst) / (best - worst)) * 100.0).coerceIn(0.0, 100.0)
            }
        }
    }

    /** 计算纯 native 口径的累计丢包率。 */
    private fun calculateLossRate(sentCount: Int, receivedCount: Int): Double {
        // With nothing sent, the rate is 0% instead of a division by zero; the clamp keeps the
        // result within 0–100 if received ever exceeds sent.
        if (sentCount <= 0) return 0.0
        return (((sentCount - receivedCount).toDouble() / sentCount.toDouble()) * 100.0).coerceIn(0.0, 100.0)
    }

    /** 把 JSON 数字统一裁到两位小数。 */
    private fun roundDouble(value: Double): Double {
        // Locale.US keeps a dot as the decimal separator so the string parses back; for example,
        // 3.14159 becomes 3.14.
        return String.format(Locale.US, "%.2f", value).toDoubleOrNull() ?: value
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Strips every double quote, not just a surrounding pair, so "\"Home\"" becomes Home, and the
     * unknown-SSID placeholder, in either spelling, becomes empty.
     */
    private fun sanitizeSsid(rawSsid: String): String {
        val ssid = rawSsid.trim().replace("\"", "")
        if (ssid.equals("<unknown ssid>", true) || ssid.equals("unknown ssid", true)) {
            return ""
        }
        return ssid
    }

    /**
     * Blank input and these two fixed values are all returned as empty, so callers see a single
     * unreadable form.
     */
    private fun sanitizeBssid(rawBssid: String): String {
        val bssid = rawBssid.trim()
        if (bssid.isBlank() || bssid == "00:00:00:00:00:00" || bssid == "02:00:00:00:00:00") {
            return ""
        }
        return bssid
    }

    /**
     * If only one info is non-null, that one is returned. With both present, the primary wins
     * unless it has neither SSID nor BSSID while the fallback has one.
     */
    private fun chooseBestWifiInfo(primary: WifiInfo?, fallback: WifiInfo?): WifiInfo? {
        if (primary == null) return fallback
        if (fallback == null) return primary
        val primarySsid = sanitizeSsid(primary.ssid ?: "")
        val primaryBssid = sanitizeBssid(primary.bssid ?: "")
        val fallbackSsid = sanitizeSsid(fallback.ssid ?: "")
        val fallbackBssid = sanitizeBssid(fallback.bssid ?: "")
        val primaryLooksEmpty = primarySsid.isBlank() && primaryBssid.isBlank()
        val fallbackLooksUseful = fallbackSsid.isNotBlank() || fallbackBssid.isNotBlank()
        return if (primaryLooksEmpty && fallbackLooksUseful) fallback else primary
    }

    /**
     * Lists every Wi-Fi network, active or not, using the same per-network JSON as the Wi-Fi
     * snapshot.
     */
    private fun buildAllWifiNetworksDebug(connectivityManager: ConnectivityManager, activeNetwork: Network?): JSONArray {
        val allWifiNetworks = JSONArray()
        @Suppress("DEPRECATION")
        for (network in connectivityManager.getAllNetworks()) {
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue
            }
            allWifiNetworks.put(buildWifiNetworkDebug(network, capabilities, network == activeNetwork))
        }
        return allWifiNetworks
    }

    /**
     * The id and the validated, captive-portal, internet and not-VPN flags come from capabilities
     * on every API level. SSID, BSSID, signal and link fields are added only on API 31 and later,
     * when the capabilities carry a WifiInfo.
     */
    private fun buildWifiNetworkDebug(network: Network, capabilities: NetworkCapabilities, isActive: Boolean): JSONObject {
        val networkJson = JSONObject()
        networkJson.put("networkId", network.toString())
        networkJson.put("isActive", isActive)
        networkJson.put("validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        networkJson.put("captivePortal", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
        networkJson.put("internet", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        networkJson.put("notVpn", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val transportInfo = capabilities.transportInfo
            if (transportInfo is WifiInfo) {
                networkJson.put("ssid", sanitizeSsid(transportInfo.ssid ?: ""))
                networkJson.put("bssid", sanitizeBssid(transportInfo.bssid ?: ""))
                networkJson.put("wifiNetworkId", transportInfo.networkId)
                networkJson.put("rssi", transportInfo.rssi)
                networkJson.put("frequencyMhz", transportInfo.frequency)
                networkJson.put("linkSpeedMbps", transportInfo.linkSpeed)
            }
        }
        return networkJson
    }

    /**
     * Counts the info as associated when it has a readable SSID or BSSID, a network id other than
     * -1, or a supplicant state of COMPLETED; only null info is rejected outright.
     */
    private fun isAssociatedWifiInfo(wifiInfo: WifiInfo?, ssid: String, bssid: String): Boolean {
        if (wifiInfo == null) return false
        if (ssid.isNotBlank() || bssid.isNotBlank()) return true
        if (@Suppress("DEPRECATION") wifiInfo.networkId != -1) {
            return true
        }
        return wifiInfo.supplicantState == SupplicantState.COMPLETED
    }

    private fun formatIpAddress(ipAddress: Int): String {
        if (ipAddress == 0) return ""
        return String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ipAddress and 0xff,
            (ipAddress shr 8) and 0xff,
            (ipAddress shr 16) and 0xff,
            (ipAddress shr 24) and 0xff
        )
    }

    private fun isLocationEnabled(context: Context, locationManager: LocationManager): Boolean {
        // API 28 and later ask LocationManager directly; older releases read the secure
        // LOCATION_MODE setting, which defaults to off when it is absent.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF
        }
    }
}
