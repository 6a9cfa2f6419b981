package app.tasks

import app.videocall.MonitorPublisher

/** Monitor stop tasks by mode. Mode 7: the dispatcher stopped the session. */
class MonitorStopTask(private val publisher: MonitorPublisher, private val mode: Int, private val sessionId: String) : Runnable {
    override fun run() {
        when (mode) {
            7 -> publisher.stop(sessionId)
        }
    }
}
