/*
 * Runs the service launch step only while the activity is at least STARTED; the block is cancelled
 * when the activity stops and started again fresh on each return to STARTED.
 */
package app.callbacks

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 在 activity 处于 STARTED 期间收集服务状态；activity 回到 STARTED 时重新开始收集。
 */
class LifecycleStateCollector(
    private val activity: MainActivity,
    private val service: PocService,
) {
    /**
     * Suspends until the activity's lifecycle is destroyed, so callers should launch it in a scope
     * that can stay suspended that long.
     */
    suspend fun run() {
        val lifecycle = activity.lifecycle
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launchServiceJobs(activity, service)
        }
    }
}
