// Stand-in for the uni-app runtime, the host that loads this plug-in: only the members the plug-in uses.
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
    /** The running application. */
    fun getAppContext(): Context? = ActivityThread.currentApplication()

    /** The page activity in front; this host has none. */
    fun getUniActivity(): Activity? = null
}
