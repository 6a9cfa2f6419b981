/*
 * Suspends five seconds, then resets the service status text to the ready string tagged "success".
 */
package app.service.handlers

import kotlinx.coroutines.delay
import net.fenvebex.app.PocService
import net.fenvebex.app.R

/**
 * 等待 5 秒后把状态栏恢复为“就绪”。
 */
class ReadyStatusAfter5s(private val service: PocService) {
    suspend fun run() {
        delay(5000L)
        service.setStatusText(service.getString(R.string.sb_ready), "success")
    }
}
