/*
 * Exposes the module's public calls, each forwarding to PingNativeBridge and returning its String
 * or Boolean result unchanged. startPing and requestByWifi first normalize their inputs, putting
 * defaults in place of non-positive numbers. The ByJs variants only delegate to the plain
 * functions, and startPingByJs first copies its JSON object's fields into a PingStartOptions.
 */
package uts.sdk.modules.wltNativePing

import io.dcloud.uts.compareTo

// 统一入口：把调用转发给 PingNativeBridge
@Suppress("DEPRECATION_ERROR")
fun startPing(options: PingStartOptions): String {
	val host = options.host.trim()
	// Any value other than exactly "fixed", including empty or differently cased text, becomes
	// "continuous".
	val countMode = if (options.countMode != "fixed") "continuous" else "fixed"
	// Non-positive values get defaults here and below: count 0 becomes 4, intervalMs -5 becomes
	// 1000, and timeoutSec 0 becomes 1. Positive fractions are truncated by toInt, so 0.5 becomes
	// 0.
	val count = if (options.count > 0) options.count.toInt() else 4
	val intervalMs = if (options.intervalMs > 0) options.intervalMs.toInt() else 1000
	val timeoutSec = if (options.timeoutSec > 0) options.timeoutSec.toInt() else 1
	return PingNativeBridge.startPing(host, countMode, count, intervalMs, timeoutSec)
}

@Suppress("DEPRECATION_ERROR")
fun stopPing(): String {
	return PingNativeBridge.stopPing()
}

@Suppress("DEPRECATION_ERROR")
fun getPingSnapshot(): String {
	return PingNativeBridge.getSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun clearPingLogs(): String {
	return PingNativeBridge.clearLogs()
}

@Suppress("DEPRECATION_ERROR")
fun getWifiSnapshot(): String {
	return PingNativeBridge.getWifiSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun getWifiStatusSnapshot(): String {
	return PingNativeBridge.getWifiStatusSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun requestByWifi(url: String, timeoutMs: Number): String {
	val safeUrl = url.trim()
	// A non-positive timeout becomes 10000 ms, while the URL is only trimmed before being passed
	// on.
	val safeTimeout = if (timeoutMs > 0) timeoutMs.toInt() else 10000
	return PingNativeBridge.requestByWifi(safeUrl, safeTimeout)
}

@Suppress("DEPRECATION_ERROR")
fun openWifiSettings(): Boolean {
	return PingNativeBridge.openWifiSettings()
}

// uts-for-js 兼容导出
@Suppress("DEPRECATION_ERROR")
fun startPingByJs(options: PingStartOptionsJSONObject): String {
	// Each field is read from a lateinit property, so a field that was never set throws before
	// startPing runs.
	return startPing(
		PingStartOptions(
			host = options.host,
			countMode = options.countMode,
			count = options.count,
			intervalMs = options.intervalMs,
			timeoutSec = options.timeoutSec
		)
	)
}

@Suppress("DEPRECATION_ERROR")
fun stopPingByJs(): String {
	return stopPing()
}

@Suppress("DEPRECATION_ERROR")
fun getPingSnapshotByJs(): String {
	return getPingSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun clearPingLogsByJs(): String {
	return clearPingLogs()
}

@Suppress("DEPRECATION_ERROR")
fun getWifiSnapshotByJs(): String {
	return getWifiSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun getWifiStatusSnapshotByJs(): String {
	return getWifiStatusSnapshot()
}

@Suppress("DEPRECATION_ERROR")
fun requestByWifiByJs(url: String, timeoutMs: Number): String {
	return requestByWifi(url, timeoutMs)
}

@Suppress("DEPRECATION_ERROR")
fun openWifiSettingsByJs(): Boolean {
	return openWifiSettings()
}
