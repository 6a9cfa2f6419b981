/*
 * Suspends collecting PocService.fullDuplexSession until that flow completes or the coroutine is
 * cancelled, handing each value to a StatusTextHandler built with 5.
 */
package app.callbacks

import app.service.handlers.StatusTextHandler
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * FullDuplexSessionJob — coroutine: collects PocService.fullDuplexSession into the activity's collector
 * @param activity MainActivity instance
 * @param service PocService instance
 */
suspend fun FullDuplexSessionJob(activity: MainActivity, service: PocService) {
    service.fullDuplexSession.collect(StatusTextHandler(activity, 5))
}
