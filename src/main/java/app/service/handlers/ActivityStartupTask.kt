/*
 * Runs the update check for the given main activity when invoked as a suspending block; the scope
 * parameter goes unused.
 */
package app.service.handlers

import kotlinx.coroutines.CoroutineScope
import net.fenvebex.app.MainActivity

/**
 * 在协程中以主界面为参数调用 AppUpdater.checkForUpdate。
 */
class ActivityStartupTask(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        AppUpdater.checkForUpdate(activity)
    }
}
