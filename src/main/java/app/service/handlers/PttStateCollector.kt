/*
 * Suspends while the service's PTT state flow emits, handing each value to a StatusTextHandler of
 * kind 9.
 */
package app.service.handlers

import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 收集 PTT 状态并交给 StatusTextHandler(kind=9)。
 */
class PttStateCollector(private val activity: MainActivity, private val service: PocService) {
    suspend fun run() {
        service.pttState.collect(StatusTextHandler(activity, 9))
    }
}
