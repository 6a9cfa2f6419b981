/*
 * Maps each value a PocService flow emits onto the main screen's views and dialogs. The kind,
 * fixed at construction, decides both how the value is cast and which views change. Kinds the when
 * does not list ignore every value. A value of the wrong type for the kind throws
 * ClassCastException inside emit. The kind 10 branch builds a fresh kind 0 handler to repaint the
 * connection text.
 */
package app.service.handlers

import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.flow.FlowCollector
import net.fenvebex.app.MainActivity
import net.fenvebex.app.R
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.FullDuplexSession
import net.fenvebex.app.model.PttState

/**
 * The main screen's collector of PocService flows, one kind per flow:
 * 0 connection state, 5 full-duplex call, 6 full-duplex call ringing, 7 status text, 8 current channel, 9 PTT state,
 * 10 device disabled, 12 admin notice, 13 active speaker, 14 video call ringing.
 */
class StatusTextHandler(private val activity: MainActivity, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val binding = activity.binding
        when (kind) {
            // The when has no else, so it must cover every ConnectionState constant; a constant
            // added to the enum stops this from compiling until it gets a string.
            0 -> binding.connectionText.setText(
                when (value as ConnectionState) {
                    ConnectionState.DISCONNECTED -> R.string.conn_disconnected
                    ConnectionState.CONNECTING -> R.string.conn_connecting
                    ConnectionState.CONNECTED -> R.string.conn_connected
                    ConnectionState.REGISTERED -> R.string.conn_registered
                }
            )
            5 -> {
                val session = value as FullDuplexSession?
                binding.fullDuplexBar.visibility = if (session == null) View.GONE else View.VISIBLE
                binding.fullDuplexText.text = session?.let { activity.getString(R.string.sb_full_duplex_active, it.peerName) }
            }
            // The peer name comes from the service's _fullDuplexIncoming, not from the emitted
            // value; with no bound service or no incoming session, the dialog shows an empty name.
            6 -> if (value as Boolean) {
                activity.showIncomingCallDialog(activity.pocService?._fullDuplexIncoming?.value?.peerName.orEmpty())
            } else activity.dismissIncomingCallDialog()
            7 -> {
                binding.statusText.text = value as String
                // The colour comes from the service's statusLevel as read when the text arrives;
                // an unknown level or no bound service gives dark grey.
                binding.statusText.setTextColor(
                    when (activity.pocService?.statusLevel) {
                        "success" -> Color.rgb(0x2E, 0x7D, 0x32)
                        "warning" -> Color.rgb(0xEF, 0x6C, 0x00)
                        "danger" -> Color.rgb(0xC6, 0x28, 0x28)
                        else -> Color.DKGRAY
                    }
                )
            }
            8 -> binding.channelText.text = (value as String?)
                ?.let { activity.getString(R.string.channel_current, it) } ?: activity.getString(R.string.channel_none)
            9 -> binding.pttStateText.setText(
                when (value as PttState) {
                    PttState.IDLE -> R.string.ptt_idle
                    PttState.REQUESTING -> R.string.ptt_requesting
                    PttState.GRANTED -> R.string.ptt_granted
                    PttState.DENIED -> R.string.ptt_denied
                    PttState.LISTENING -> R.string.ptt_listening
                }
            )
            10 -> {
                // A disabled device keeps its screen but cannot talk
                val disabled = value as Boolean
                binding.pttButton.isEnabled = !disabled
                binding.talkArea.isEnabled = !disabled
                // Re-enabling replays the current connection state through a kind 0 handler, so
                // the disabled notice gives way to the live connection text; with no service
                // bound, the notice stays.
                if (disabled) binding.connectionText.setText(R.string.device_disabled)
                else activity.pocService?.let { StatusTextHandler(activity, 0).emit(it.connectionState.value) }
            }
            12 -> {
                // A null notice returns early; otherwise the pair's first element is the title and
                // its second the message, and the new dialog is stored as currentDialog.
                val notice = value as Pair<*, *>? ?: return
                activity.currentDialog = AlertDialog.Builder(activity)
                    .setTitle(notice.first as String)
                    .setMessage(notice.second as String)
                    .setNeutralButton(R.string.ok, MainDialogListener(activity, 4))
                    .setOnDismissListener(DismissListener(activity, 0))
                    .show()
            }
            13 -> binding.talkArea.text = (value as String?)
                ?.let { activity.getString(R.string.talk_speaking, it) } ?: activity.getString(R.string.talk_hint)
            // The pair's second element is the caller name; a null value dismisses the ringing
            // dialog.
            14 -> (value as Pair<*, *>?)?.let { activity.showIncomingCallDialog(it.second as String) }
                ?: activity.dismissIncomingCallDialog()
        }
    }
}
