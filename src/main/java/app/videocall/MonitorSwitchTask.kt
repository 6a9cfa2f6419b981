package app.videocall

/** Monitor tasks by mode. Mode 1: switch to the other camera. */
class MonitorSwitchTask(private val publisher: MonitorPublisher, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            1 -> publisher.switchCamera()
        }
    }
}
