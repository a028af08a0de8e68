/*
 * Carries the same five ping settings as a UTSJSONObject, with lateinit fields that stay unset
 * until assigned.
 */
package uts.sdk.modules.wltNativePing

import io.dcloud.uts.UTSJSONObject

open class PingStartOptionsJSONObject : UTSJSONObject {
	constructor() : super()
	open lateinit var host: String
	open lateinit var countMode: String
	open lateinit var count: Number
	open lateinit var intervalMs: Number
	open lateinit var timeoutSec: Number
}
