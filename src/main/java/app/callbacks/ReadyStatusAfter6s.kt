/*
 * Waits six seconds, then sets the service's status to its ready text, tagged success.
 */
package app.callbacks

import kotlinx.coroutines.delay
import net.fenvebex.app.PocService
import net.fenvebex.app.R

suspend fun readyStatusAfter6s(service: PocService) {
    delay(6000L)
    service.setStatusText(service.getString(R.string.sb_ready), "success")
}
