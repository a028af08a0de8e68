package uts.sdk.modules.wltNativePing

// 单条 ping 结果
internal data class PingLog(
	val seq: Int,
	val success: Boolean,
	val timeMs: Double,
	val ttl: Int,
	val rawLine: String,
	val timestamp: Long
)
