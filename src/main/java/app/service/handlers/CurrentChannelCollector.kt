/*
 * Suspends while the service's current-channel flow emits, handing each value to a
 * StatusTextHandler of kind 8.
 */
package app.service.handlers

import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 收集当前频道并交给 StatusTextHandler(kind=8)。
 */
class CurrentChannelCollector(private val activity: MainActivity, private val service: PocService) {
    suspend fun run() {
        service.currentChannel.collect(StatusTextHandler(activity, 8))
    }
}
