/*
 * Suspends collecting PocService.fullDuplexPendingAnswer until that flow completes or the
 * coroutine is cancelled, passing every value to a StatusTextHandler built with 6.
 */
package app.callbacks

import app.service.handlers.StatusTextHandler
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * PendingAnswerJob — coroutine: collects PocService.fullDuplexPendingAnswer into the activity's collector
 * @param activity MainActivity instance
 * @param service PocService instance
 */
suspend fun PendingAnswerJob(activity: MainActivity, service: PocService) {
    service.fullDuplexPendingAnswer.collect(StatusTextHandler(activity, 6))
}
