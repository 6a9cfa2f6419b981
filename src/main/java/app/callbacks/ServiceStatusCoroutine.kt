/*
 * Mirrors the service's status text into its notification, skipping any value equal to the
 * previous one, so the notification changes only when the text does.
 */
package app.callbacks

import net.fenvebex.app.PocService

// region 来自 PocService.kt
suspend fun serviceStatusCoroutine(service: PocService) {
    // Follows the status text for as long as the coroutine runs.
    var lastStatus = ""
    service._statusText.collect { status ->
        if (status != lastStatus) {
            lastStatus = status
            service.updateNotification(status)
        }
    }
}
// endregion
