package app.service.handlers

import android.app.Activity
import android.os.Build

/** Window set-up of call screens: shown over the lock screen, turning the screen on. */
object WindowSetup {
    @JvmStatic
    fun configure(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) activity.setShowWhenLocked(true)
    }

    @JvmStatic
    fun applyFlags(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 27) activity.setTurnScreenOn(true)
    }
}
