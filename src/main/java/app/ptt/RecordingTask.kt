package app.ptt

import android.util.Log
import kotlinx.coroutines.delay
import net.fenvebex.app.model.PttState

/** Coroutine body started on each grant: while the floor is held, a recorder that stopped is started again. */
class RecordingTask(private val manager: PttManager) {
    suspend fun run() {
        while (manager.state == PttState.GRANTED) {
            if (!manager.recorder.isRecording) {
                Log.w("PttManager", "recorder stopped while GRANTED, restarting")
                manager.recorder.startRecording()
            }
            delay(500)
        }
    }
}
