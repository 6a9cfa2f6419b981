package app.videocall

import net.fenvebex.app.video.VideoCallActivity
import ui.UiUpdateRunnable

/**
 * Forwards each call state to the UI thread, where view changes must happen.
 */
class UiUpdateLambda(
    private val activity: VideoCallActivity
) : suspend (CallState) -> Unit {

    override suspend fun invoke(state: CallState) {
        activity.runOnUiThread(UiUpdateRunnable(activity, 8, state))
    }
}
