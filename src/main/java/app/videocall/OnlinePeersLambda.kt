package app.videocall

import android.util.Log
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import net.fenvebex.app.PocService
import androidx.appcompat.app.AlertDialog
import net.fenvebex.app.video.VideoCallActivity

class OnlinePeersLambda(
    private val activity: VideoCallActivity,
    private val dialog: AlertDialog,
    private val spinner: Spinner,
    private val etTarget: EditText,
    private val cbManualId: CheckBox,
    private val tvHint: TextView,
    private val service: PocService
) : suspend (List<Pair<String, String>>) -> Unit {

    override suspend fun invoke(peers: List<Pair<String, String>>) {
        // Each emission replaces the whole device list, so peers missing from it are dropped.
        activity.devices.clear()
        // The local device is left out of the list of peers.
        activity.devices.addAll(peers.filter { it.first != service.localDeviceId })
        Log.i(activity.logTag, "peerPicker onEach: online 变为 " + activity.devices.size)
        // The picker is refreshed only while the dialog is showing. Otherwise only the devices
        // list changes.
        if (dialog.isShowing) {
            activity.populatePicker(spinner, etTarget, cbManualId, tvHint)
        }
    }
}
