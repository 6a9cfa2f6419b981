/*
 * Suspends while the service's status text flow emits, handing each value to a StatusTextHandler
 * of kind 7.
 */
package app.service.handlers

import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 收集 PocService 的状态文本并交给 StatusTextHandler(kind=7)。
 */
class StatusTextCollector(private val activity: MainActivity, private val service: PocService) {
    suspend fun run() {
        service.statusText.collect(StatusTextHandler(activity, 7))
    }
}
