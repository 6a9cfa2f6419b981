/*
 * Suspends collecting PocService.connectionState until that flow completes or the coroutine is
 * cancelled, feeding each state to a StatusTextHandler built with 0.
 */
package app.callbacks

import app.service.handlers.StatusTextHandler
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * ConnectionStateJob — coroutine: collects PocService.connectionState into the activity's collector
 * @param activity MainActivity instance
 * @param service PocService instance
 */
suspend fun ConnectionStateJob(activity: MainActivity, service: PocService) {
    service.connectionState.collect(StatusTextHandler(activity, 0))
}
