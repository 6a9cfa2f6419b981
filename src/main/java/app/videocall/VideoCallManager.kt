package app.videocall

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.Ringtone
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import compat.ApiCompat
import json.JsonPayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.SurfaceViewRenderer
import service.NotificationChannels
import app.service.handlers.VideoSignaling
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Members touched by both signalling and the UI are changed under synchronized(this); endCall and
 * failCall change state without that lock.
 */
class VideoCallManager(
    val context: Context,
    val signaling: VideoSignaling,
    val callback: () -> Unit
) {
    @Volatile
    var transport: WebRtcTransport? = null
    var localContainer: ViewGroup? = null
    var remoteRenderer: SurfaceViewRenderer? = null
    @Volatile
    var surfaceReady = false
    @Volatile
    var transportStarting = false
    @Volatile
    var closing = false
    var isCaller = false
    var isCallee = false
    var ringtone: Ringtone? = null
    var vibrator: Vibrator? = null
    val mutableState = MutableStateFlow(CallState.IDLE)
    val state: StateFlow<CallState> = mutableState.asStateFlow()
    val peerIdFlow = MutableStateFlow<String?>(null)
    var callId = ""
    val channelId = "poc_video_call"
    val notificationId = 19762

    // Signals received before the transport exists; replayed by flushPending().
    val pendingSignals = CopyOnWriteArrayList<PendingSignal>()

    companion object {
        fun log(message: String) {
            Log.d("VideoCallManager", message)
        }
    }

    /**
     * Once views are attached, a pending caller or callee role starts the transport. Otherwise any
     * buffered signals are replayed, which does nothing while no transport exists.
     */
    fun attachViews(container: ViewGroup, remote: SurfaceViewRenderer) {
        synchronized(this) {
            localContainer = container
            remoteRenderer = remote
            surfaceReady = true
            if (isCaller || isCallee) {
                startTransport(isCaller)
            } else {
                flushPending()
            }
        }
    }

    /**
     * Views and surfaceReady are kept, so a later startTransport can reuse them. Release errors
     * are ignored so the reset below always runs.
     */
    fun closeTransport() {
        synchronized(this) {
            cancelAlerts()
            closing = true
            try {
                transport?.release()
            } catch (e: Exception) {
            }
            transport = null
            isCaller = false
            isCallee = false
            pendingSignals.clear()
        }
    }

    /**
     * Incoming signals are applied at once when a transport exists. Otherwise they are buffered
     * until flushPending.
     */
    fun sendSignal(type: SignalKind, to: String, sdp: String) {
        synchronized(this) {
            val transport = transport
            if (transport != null) {
                transport.applyRemoteSignal(type, to, sdp)
            } else {
                log("缓冲信令 $type（transport 未就绪，surfaceReady=$surfaceReady）")
                pendingSignals.add(PendingSignal(type, to, sdp))
            }
        }
    }

    /**
     * Unlike closeTransport, this also drops the views and renderers, so attachViews must run
     * again before another transport can start.
     */
    fun releaseResources() {
        synchronized(this) {
            try {
                transport?.release()
            } catch (e: Exception) {
            }
            val current = transport
            if (current is WebRtcTransport) {
                val rtc = current
                try {
                    rtc.localRenderer?.release()
                } catch (e: Exception) {
                }
                try {
                    rtc.remoteRenderer?.release()
                } catch (e: Exception) {
                }
                rtc.eglBase = null
                rtc.localRenderer = null
                rtc.remoteRenderer = null
            }
            transport = null
            surfaceReady = false
            localContainer = null
            remoteRenderer = null
            pendingSignals.clear()
        }
    }

    fun endCall() {
        // Once ENDED, repeated calls send no second end message and do nothing.
        if (mutableState.value !== CallState.ENDED) {
            val peer = peerIdFlow.value
            // With no known peer no end message is sent, but local teardown still happens.
            if (peer != null) {
                val callId = callId
                val client = signaling.service.deviceClient
                val payload = JsonPayload()
                payload.put(peer, "to")
                payload.put(callId, "callId")
                payload.put("ended", "reason")
                client.socket?.emit("video_call_end", payload)
            }
            cancelAlerts()
            closeTransport()
            mutableState.value = CallState.ENDED
            log("state -> ENDED (主动/被动挂断)")
        }
    }

    fun flushPending() {
        synchronized(this) {
            val transport = transport ?: return
            if (pendingSignals.isEmpty()) {
                return
            }
            log("flush " + pendingSignals.size + " 条缓冲信令")
            // The queue is copied and cleared before replay, so each buffered signal is applied
            // once.
            val drained = pendingSignals.toList()
            pendingSignals.clear()
            for (signal in drained) {
                transport.applyRemoteSignal(signal.type, signal.to, signal.sdp)
            }
        }
    }

    /**
     * Unlike endCall, the peer is not told and FAILED is set even after ENDED.
     */
    fun failCall(reason: String) {
        log("通话失败: $reason")
        cancelAlerts()
        closeTransport()
        mutableState.value = CallState.FAILED
    }

    fun showIncomingNotification(fromName: String) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService("notification") as? NotificationManager
            if (manager != null) {
                ApiCompat.prepare()
                val channel = NotificationChannels.create(channelId)
                NotificationChannels.configure(channel)
                manager.createNotificationChannel(channel)
            }
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pi = PendingIntent.getActivity(context, 0, launch, 67108864)
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
        builder.setContentTitle("视频通话邀请")
        builder.setContentText("来自 $fromName 的视频邀请，请打开 FenveBex 接听")
        builder.setPriority(2)
        builder.setCategory("call")
        builder.setContentIntent(pi)
        builder.setAutoCancel(true)
        // This is the same id that cancelAlerts removes.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    fun startTransport(caller: Boolean) {
        synchronized(this) {
            log("startTransport isCaller=$caller, surfaceReady=$surfaceReady")
            // transportStarting blocks a second start while the starter is still queued on the
            // main thread.
            if (transport != null || transportStarting) {
                return
            }
            val local = localContainer
            if (local == null) {
                log("startTransport: localContainer 空，放弃")
                return
            }
            val remote = remoteRenderer
            if (remote == null) {
                log("startTransport: remoteRenderer 空，放弃")
                return
            }
            transportStarting = true
            // closing is reset so a new call is not treated as shutting down.
            closing = false
            val block = TransportStarter(this, local, remote, caller)
            // On the main thread the starter runs inline; otherwise it is posted to run after this
            // lock is released.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                block.run()
            } else {
                Handler(context.mainLooper).post(block)
            }
        }
    }

    /**
     * Each step is in its own try so one failure doesn't skip the rest. Cleared references make
     * repeat calls cheap.
     */
    fun cancelAlerts() {
        try {
            ringtone?.stop()
        } catch (e: Throwable) {
        }
        ringtone = null
        try {
            vibrator?.cancel()
        } catch (e: Throwable) {
        }
        vibrator = null
        try {
            NotificationManagerCompat.from(context).cancel(notificationId)
        } catch (e: Throwable) {
        }
    }
}
