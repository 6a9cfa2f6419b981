package app.videocall

/** Applies one dispatcher signal to the monitor session: mode 1 the answer SDP, mode 0 a candidate. */
class SignalTask(
    private val publisher: MonitorPublisher,
    private val sessionId: String,
    private val payload: String,
    private val mode: Int
) : Runnable {
    override fun run() = publisher.applySignal(sessionId, payload, mode)
}
