/*
 * Suspends for as long as the service's channel flow emits, passing each value to one
 * ChannelsHandler built with kind 1.
 */
package app.service.handlers

import collectors.ChannelsHandler
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 收集 PocService 的频道列表并交给 ChannelsHandler。
 */
class ChannelsCollector(private val activity: MainActivity, private val service: PocService) {
    suspend fun run() {
        service.channels.collect(ChannelsHandler(activity, 1, service))
    }
}
