package app.dialog

import android.content.DialogInterface
import net.fenvebex.app.video.VideoCallActivity

/** Dialog buttons by mode. Mode 1: cancel of VideoCallActivity's peer picker (stops its roster updates). */
class DialogClickListener(private val mode: Int, private val owner: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            1 -> {
                val activity = owner as VideoCallActivity
                activity.pickerJob?.cancel()
                activity.pickerJob = null
                dialog.dismiss()
            }
        }
    }
}
