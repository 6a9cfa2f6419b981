package app.service.handlers

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.videocall.UiUpdateLambda
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import net.fenvebex.app.video.VideoCallActivity

/**
 * Connection of a screen to PocService; the mode picks the screen. Mode 1: VideoCallActivity takes the service, its
 * device client and call manager, attaches its views to the call and shows the call state.
 */
class VideoServiceConnection(private val owner: Any, private val mode: Int) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        when (mode) {
            1 -> {
                val activity = owner as VideoCallActivity
                val svc = (binder as PocServiceBinder).service
                activity.pocService = svc
                activity.deviceClient = svc.deviceClient
                val session = svc.videoCallManager
                activity.callSession = session
                session.attachViews(activity.localContainer, activity.remoteRenderer)
                session.state.onEach(UiUpdateLambda(activity)).launchIn(activity.lifecycleScope)
                Log.i(activity.logTag, "service bound, state=${session.state.value}")
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when (mode) {
            1 -> {
                val activity = owner as VideoCallActivity
                activity.pocService = null
                activity.callSession = null
            }
        }
    }
}
