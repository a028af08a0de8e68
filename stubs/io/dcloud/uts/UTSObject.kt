// Stand-in for the uni-app runtime, the host that loads this plug-in: only the members the plug-in uses.
package io.dcloud.uts

/** Base of the option types that a uni-app page hands to the plug-in. */
open class UTSObject

/** Base of the option types that a page hands in the JSON-object way. */
open class UTSJSONObject

/** Marks a field that the page's JSON must carry. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** Lets two numbers of any kind be compared, as a page's numbers are. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
