/*
 * Holds the ping start settings as a UTSObject whose five fields are marked JsonNotNull and are
 * all set by the constructor. startPing reads them and replaces non-positive numbers with
 * defaults.
 */
package uts.sdk.modules.wltNativePing

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PingStartOptions : UTSObject {
	@JsonNotNull
	open var host: String

	@JsonNotNull
	open var countMode: String

	@JsonNotNull
	open var count: Number

	@JsonNotNull
	open var intervalMs: Number

	@JsonNotNull
	open var timeoutSec: Number

	constructor(
		host: String,
		countMode: String,
		count: Number,
		intervalMs: Number,
		timeoutSec: Number
	) : super() {
		this.host = host
		this.countMode = countMode
		this.count = count
		this.intervalMs = intervalMs
		this.timeoutSec = timeoutSec
	}
}
