/*
 * Declares an empty class with no fields or methods.
 */
package uts.sdk.modules.wltNativePing

class PingLogExternalSyntheticBackport0 {
}
