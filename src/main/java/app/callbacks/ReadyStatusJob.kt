/*
 * Waits five seconds, then shows the ready status; if the coroutine is cancelled during the delay,
 * the status is never set.
 */
package app.callbacks

import kotlinx.coroutines.delay
import net.fenvebex.app.PocService
import net.fenvebex.app.R

/**
 * ReadyStatusJob — coroutine: after 5 seconds: setStatusText(R.string.sb_ready, "success")
 * @param service PocService instance
 */
suspend fun ReadyStatusJob(service: PocService) {
    delay(5_000)
    // Show the ready status text
    service.setStatusText(service.getString(R.string.sb_ready), "success")
}
