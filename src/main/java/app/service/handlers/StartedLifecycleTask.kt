/*
 * Runs launchServiceJobs each time the activity reaches STARTED, cancels it when the activity
 * drops below STARTED, and suspends until the lifecycle is destroyed.
 */
package app.service.handlers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.callbacks.launchServiceJobs
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 在 activity 处于 STARTED 及以上状态期间执行 lifecycleBlock, 离开该状态时取消, 再次进入时重新执行。
 */
suspend fun startedLifecycleTask(activity: MainActivity, service: PocService) {
    val lc = activity.lifecycle
    lc.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launchServiceJobs(activity, service)
    }
}
