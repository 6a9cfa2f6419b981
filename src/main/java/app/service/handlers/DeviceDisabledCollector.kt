/*
 * Suspends while the service's device-disabled flow emits, handing each value to a
 * StatusTextHandler of kind 10.
 */
package app.service.handlers

import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService

/**
 * 收集设备禁用状态并交给 StatusTextHandler(kind=10)。
 */
class DeviceDisabledCollector(private val activity: MainActivity, private val service: PocService) {
    suspend fun run() {
        service.deviceDisabled.collect(StatusTextHandler(activity, 10))
    }
}
