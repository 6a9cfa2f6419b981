package app.ptt

import android.util.Log
import kotlinx.coroutines.delay
import net.fenvebex.app.model.PttState

/** Coroutine body started with each floor request: a request the platform leaves unanswered is given up. */
class PttRequestTask(private val manager: PttManager, private val priority: Int) {
    suspend fun run() {
        delay(REQUEST_TIMEOUT_MS)
        if (manager.state == PttState.REQUESTING && !manager.offlineRecording) {
            Log.w("PttManager", "no answer to ptt request (priority=$priority) in ${REQUEST_TIMEOUT_MS}ms, releasing")
            manager.releasePtt()
        }
    }

    companion object {
        const val REQUEST_TIMEOUT_MS = 5000L
    }
}
