/*
 * Suspends four seconds, then resets the service status text to the ready string tagged "success".
 */
package app.service.handlers

import net.fenvebex.app.PocService
import net.fenvebex.app.R

/**
 * 等待 4 秒后把状态栏恢复为“就绪”。
 */
class ReadyStatusAfter4sB(private val service: PocService) {
    suspend fun run() {
        kotlinx.coroutines.delay(4000L)
        service.setStatusText(service.getString(R.string.sb_ready), "success")
    }
}
