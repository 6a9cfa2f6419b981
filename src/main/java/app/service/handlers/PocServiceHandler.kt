/*
 * Turns PocService event callbacks into service-state changes, with one instance per kind code
 * deciding how its argument is read and handled. invoke casts the argument and either handles it
 * inline or passes it to a text or number helper that branches on the same kind. All work goes
 * through the shared service: its status text, its state flows (channels, speaker, SOS,
 * connection), its device client and socket, and its lifecycleScope for delayed follow-ups. Remote
 * commands are each acknowledged before they are run.
 */
package app.service.handlers

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Vibrator
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.callbacks.MessageStore
import app.device.TextMessage
import app.device.VoiceFrame
import org.json.JSONArray
import org.json.JSONObject
import app.service.BtPttKey
import app.ui.SosAlertTask
import app.videocall.MonitorSwitchTask
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.AudioCodec
import net.fenvebex.app.model.Channel
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.SosAlert
import net.fenvebex.app.model.SosState

/**
 * 按 kind 分派的 PocService 回调集合。
 */
class PocServiceHandler(
    private val service: PocService,
    private val kind: Int
) : Lambda<Unit>(1), (Any?) -> Unit {

    /**
     * Each instance serves one fixed kind, and arg is cast to that kind's type, so a mismatched
     * argument throws ClassCastException. Kind 18 falls to the else branch.
     */
    override operator fun invoke(arg: Any?) {
        when (kind) {
            // Kinds 0, 5 and 6 share handleNumberEvent, and several string kinds share
            // handleTextEvent, which switches on kind again.
            0 -> handleNumberEvent((arg as Number).toInt())
            1 -> handleTextEvent(arg as String)
            2 -> when (arg as BtPttKey) {
                BtPttKey.PTT_DOWN -> service.pressPtt(0)
                BtPttKey.PTT_UP -> service.releasePtt()
            }
            3 -> handleTextEvent(arg as String)
            4 -> {
                val frame = arg as VoiceFrame
                try {
                    val sf = service.storeForward
                    // Late voice frames are queued only while store-forward exists and is running;
                    // otherwise the frame is dropped, and any failure is logged, not rethrown.
                    if (sf != null && sf.running.get()) sf.lateJoinFrames.add(frame)
                } catch (t: Throwable) {
                    Log.e("PocService", "onLateVoice failed", t)
                }
            }
            5 -> handleNumberEvent((arg as Number).toInt())
            6 -> handleNumberEvent((arg as Number).toInt())
            7 -> {
                val codec = arg as AudioCodec
                // Only AMR_NB counts as the fallback codec shown as a warning; any other codec
                // value shows the Opus text at success level.
                val (text, level) = if (codec == AudioCodec.AMR_NB) service.getString(R.string.sb_codec_amr) to "warning"
                else service.getString(R.string.sb_codec_opus) to "success"
                service.setStatusText(text, level)
            }
            8 -> {
                val commands = arg as JSONArray
                val count = commands.length()
                // Commands run in array order; for each one an ack reporting ok=true is emitted
                // first, before the command runs, so the ack does not reflect the command's
                // outcome.
                for (i in 0 until count) {
                    val cmd = commands.getJSONObject(i)
                    val commandId = cmd.optString("id", "")
                    val command = cmd.optString("command", "")
                    val params = cmd.optJSONObject("params") ?: JSONObject()
                    val client = service.deviceClient
                    val result = JSONObject().also { it.put("ok", true) }
                    val ackData = JSONObject().also {
                        it.put("commandId", commandId)
                        it.put("result", result)
                    }
                    Log.i("DeviceClient", "Acking command: $commandId")
                    // With no socket, no ack is emitted, but the command below still runs.
                    client.socket?.emit("ack_command", ackData)
                    when (command) {
                        "stun" -> {
                            // Stun disables the device, starts the disabled-state retry loop, then
                            // gives a 500 ms vibration as feedback.
                            service.enterDisabledState("设备已被管理员停用")
                            service.startDisabledRetry()
                            try {
                                val vibrator = service.getSystemService(Context.VIBRATOR_SERVICE)
                                // API 26 and later use a one-shot VibrationEffect; older versions
                                // fall back to vibrate(long); no vibrator means no vibration, and
                                // exceptions are swallowed.
                                if (vibrator is Vibrator && vibrator.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(android.os.VibrationEffect.createOneShot(500L, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                                } else if (vibrator is Vibrator && vibrator.hasVibrator()) {
                                    vibrator.vibrate(500L)
                                }
                            } catch (_: Exception) {}
                        }
                        "revive" -> {
                            // 刷新心跳时间
                            service.deviceClient.lastHeartbeatMillis = System.currentTimeMillis()

                            // 退出设备禁用状态，并在未连接时主动重建连接
                            service.exitDisabledState()
                            // Leaving the disabled state comes before ensureConnected, so the
                            // reconnect is attempted only once the device is enabled again.
                            service.deviceClient.ensureConnected()

                            val popup = params.optJSONObject("popup")
                            // With no popup object the title is "设备已启用"; with a popup that lacks
                            // "title" it is "通知".
                            val title = popup?.optString("title", "通知") ?: "设备已启用"
                            // A message that is missing or empty, or a missing popup, falls back
                            // to the default re-enable text; for example,
                            // {"popup":{"title":"A","message":""}} yields ("A", default text).
                            val message = popup?.optString("message", "")
                                ?.takeIf { it.isNotEmpty() }
                                ?: "管理员已重新启用本设备，对讲功能已恢复"
                            // Publishing the pair through the flow lets observers show the admin
                            // notice.
                            service._adminNotice.value = Pair(title, message)
                        }
                        "kill" -> {
                            service.setStatusText(service.getString(R.string.sb_remote_kill), "danger")
                            service.deviceClient.let {
                                // The heartbeat job is cancelled and cleared before disconnecting;
                                // disconnect errors are ignored so the connected and connecting
                                // flags are still reset.
                                it.heartbeatJob?.cancel()
                                it.heartbeatJob = null
                                // 断开本连接，并将 connected / connecting 置为 false
                                try { it.socket?.disconnect() } catch (_: Throwable) {}
                                it.connected = false
                                it.connecting = false
                            }
                        }
                        else -> service.setStatusText(service.getString(R.string.sb_remote_config), "info")
                    }
                }
            }
            9 -> handleTextEvent(arg as String)
            10 -> { handleIncomingTextMessage(arg as TextMessage) }
            11 -> handleTextEvent(arg as String)
            12 -> handleTextEvent(arg as String)
            13 -> {
                val success = arg as Boolean
                // Success shows the OTA-ready text as a warning, failure the OTA-failed text as
                // danger.
                service.setStatusText(service.getString(if (success) R.string.sb_ota_ready else R.string.sb_ota_failed), if (success) "warning" else "danger")
                // Either way the status returns to ready 4000 ms later, unless the service
                // lifecycle ends first and cancels the coroutine.
                service.lifecycleScope.launch(Dispatchers.Main) {
                    delay(4000)
                    service.setStatusText(service.getString(R.string.sb_ready))
                }
            }
            14 -> handleTextEvent(arg as String)
            15 -> {
                val newChannels = arg as List<String>
                // An empty push leaves the current channel list untouched.
                if (newChannels.isNotEmpty()) {
                    // Only "general" gets a display name; every other channel gets an empty one.
                    service._channels.value = newChannels.map { Channel(it, if (it == "general") "通用频道" else "") }
                    Log.i("PocService", "Channels refreshed via push: $newChannels")
                }
            }
            16 -> handleTextEvent(arg as String)
            17 -> {
                val alert = arg as SosAlert
                service._sosAlert.value = alert
                service._sosState.value = SosState.ACTIVE
                // The alert and ACTIVE state are set before SosAlertTask is posted, so both are
                // already in place when the task runs on the main thread.
                service.mainHandler.post(SosAlertTask(service, 6, alert))
            }
            else -> {
                // kind == 18
                service._sosState.value = arg as SosState
            }
        }
    }


    private fun handleTextEvent(arg: String) {
        when (kind) {
            1 -> {
                Log.w("PocService", "★ 网络切换($arg)：立即重建连接（不等心跳超时）")
                service.setStatusText(service.getString(R.string.sb_network_switched, arg), "warning")
                try {
                    // Reconnect errors are logged so the warning status set just above stays
                    // visible.
                    service.deviceClient.reconnectOnNetworkChange(arg)
                } catch (t: Throwable) {
                    Log.e("PocService", "reconnectOnNetworkChange failed", t)
                }
            }
            3 -> {
                // Speech ended in channel arg: the global speaker is cleared, and only the channel
                // whose name equals arg loses its speaker fields.
                service._activeSpeaker.value = null
                service._channels.value = service._channels.value.map {
                    if (it.name == arg) it.copy(activeSpeakerId = null, activeSpeakerName = null) else it
                }
                try {
                    // The wake release runs after the state update, and its failure is only
                    // logged.
                    service.releaseIncomingWake()
                } catch (t: Throwable) {
                    Log.e("PocService", "releaseIncomingWake failed", t)
                }
            }
            9 -> {
                service.setStatusText(service.getString(R.string.sb_dynamic_regroup, arg), "info")
                // The client regroups first, and only then is the current channel switched to the
                // new group name.
                service.deviceClient.regroup(arg)
                service._currentChannel.value = arg
            }
            11 -> {
                service.videoCallManager.failCall(arg)
                // The call failure is recorded before the incoming wake is released.
                service.releaseIncomingWake()
            }
            12 -> {
                Log.i("PocService", "调度台切换摄像头: sessionId=$arg")
                // The session id is only logged; the switch itself is posted to the monitor
                // publisher's own handler as MonitorSwitchTask with argument 1.
                service.monitorPublisher.handler.post(MonitorSwitchTask(service.monitorPublisher, 1))
            }
            14 -> {
                // Only a warning is shown here; arg is not used.
                service.setStatusText(service.getString(R.string.sb_reconnect_error), "warning")
            }
            else -> {
                // This branch serves kind 16; the exact reason "device_disabled" switches to the
                // disabled state with retries instead of retrying registration.
                if (arg == "device_disabled") {
                    service.enterDisabledState("设备已被管理员停用")
                    service.startDisabledRetry()
                } else {
                    service.setStatusText(service.getString(R.string.sb_register_failed, arg), "danger")
                    // After any other registration failure, the connection state is set to
                    // CONNECTED and registerDevice is retried 3000 ms later, so each failure
                    // schedules one more attempt.
                    service._connectionState.value = ConnectionState.CONNECTED
                    service.lifecycleScope.launch { delay(3000); service.registerDevice() }
                }
            }
        }
    }

    private fun handleNumberEvent(arg: Int) {
        when (kind) {
            0 -> {
                // Shows the frame count passed in, formatted into the speaking status.
                service.setStatusText(service.getString(R.string.sb_speaking_frames, arg), "active")
            }
            5 -> {
                try {
                    // With no store-forward the bitrate upgrade is skipped, and errors are logged
                    // under the onCodecUpgrade tag.
                    service.storeForward?.onBitrateUpgrade(arg)
                } catch (t: Throwable) {
                    Log.e("PocService", "onCodecUpgrade failed", t)
                }
            }
            else -> {
                // Kind 6 lands here; the number is ignored and only the weak-network warning is
                // shown.
                service.setStatusText(service.getString(R.string.sb_weak_network), "warning")
            }
        }
    }

    private fun handleIncomingTextMessage(msg: TextMessage) {
        try {
            // The log keeps only the first 40 characters of the body.
            Log.i("PocService", "收到短信: from=${msg.fromName} body=${msg.body.take(40)}")
            MessageStore.save(service, msg)
            // The message is saved before the unread refresh, so the new count includes it.
            service.refreshUnread()
            // 频道消息按频道归档，其余按发送设备归档
            val convId = if (msg.toType == "channel") "channel:" + msg.toId else "device:" + msg.fromId
            val intent = Intent("net.fenvebex.app.ACTION_NEW_MESSAGE")
            intent.putExtra("convId", convId)
            intent.putExtra("fromId", msg.fromId)
            // The broadcast carries the conversation id and sender so receivers can update that
            // conversation.
            service.sendBroadcast(intent)
        } catch (t: Throwable) {
            // Any failure stops the remaining steps and is logged, not rethrown.
            Log.e("PocService", "处理收到的短信失败", t)
        }
    }
}
