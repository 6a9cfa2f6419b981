package app.videocall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer
import net.fenvebex.app.video.VideoCallActivity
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
    // The grant came while local media was not ready; attachViews connects then.
    @Volatile
    var answerReceived = false
    // Views are attached, so the transport can start.
    @Volatile
    var localMediaReady = false
    // An incoming call waiting to be accepted or declined: (callerId, callerName).
    val incoming = MutableStateFlow<Pair<String, String>?>(null)
    val notificationId = 19762

    // Signals received before the transport exists; replayed by flushPending().
    val pendingSignals = CopyOnWriteArrayList<PendingSignal>()

    companion object {
        @JvmStatic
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
            localMediaReady = true
            if (answerReceived && mutableState.value == CallState.REQUESTING) {
                connect(true)
            } else if (isCaller || isCallee) {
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
    fun onRemoteSignal(type: SignalType, sdp: String?, iceJson: String?) {
        synchronized(this) {
            val transport = transport
            if (transport != null) {
                transport.applyRemoteSignal(type, sdp, iceJson)
            } else {
                log("缓冲信令 $type（transport 未就绪，surfaceReady=$surfaceReady）")
                pendingSignals.add(PendingSignal(type, sdp, iceJson))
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
                val client = signaling.service.deviceClient
                val payload = JSONObject()
                payload.put("to", peer)
                payload.put("callId", callId)
                payload.put("reason", "ended")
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
                transport.applyRemoteSignal(signal.type, signal.sdp, signal.iceJson)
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (manager != null) {
                val channel = NotificationChannel(channelId, "视频通话", NotificationManager.IMPORTANCE_HIGH)
                manager.createNotificationChannel(channel)
            }
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pi = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
        builder.setContentTitle("视频通话邀请")
        builder.setContentText("来自 $fromName 的视频邀请，请打开 FenveBex 接听")
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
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

    /** The peer accepted (caller) or this side accepted (callee): the call is connected and the media starts. */
    fun connect(caller: Boolean) {
        synchronized(this) {
            answerReceived = false
            isCaller = caller
            isCallee = !caller
            mutableState.value = CallState.CONNECTED
            log("state -> CONNECTED, caller=$caller, peer=${peerIdFlow.value}")
            if (surfaceReady) startTransport(caller)
        }
    }

    /** A call from another device rings here until accepted or declined; a dispatcher's call is accepted at once. */
    fun onIncoming(callerId: String, callerName: String, callId: String, fromDispatch: Boolean) {
        synchronized(this) {
            peerIdFlow.value = callerId
            this.callId = callId
        }
        if (fromDispatch) {
            accept()
            return
        }
        incoming.value = callerId to callerName
        showIncomingNotification(callerName)
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        try {
            ringtone?.play()
        } catch (e: Exception) {
        }
        callback()
    }

    /** Accepts the ringing call: tells the caller, connects and opens the call screen. */
    fun accept() {
        val peer = peerIdFlow.value ?: return
        incoming.value = null
        cancelAlerts()
        signaling.service.deviceClient.socket?.emit(
            "video_call_accept", JSONObject().put("to", peer).put("callId", callId)
        )
        connect(false)
        context.startActivity(
            Intent(context, VideoCallActivity::class.java).putExtra("peer_id", peer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Declines the ringing call (reason "declined", or "timeout" when nobody answered). */
    fun decline(reason: String) {
        val peer = incoming.value?.first ?: return
        incoming.value = null
        cancelAlerts()
        signaling.service.deviceClient.socket?.emit(
            "video_call_reject", JSONObject().put("to", peer).put("callId", callId).put("reason", reason)
        )
        peerIdFlow.value = null
        log("declined $peer: $reason")
    }

    /** The peer ended the call: no end message back, local teardown only. */
    fun onRemoteEnd(reason: String) {
        incoming.value = null
        if (mutableState.value === CallState.ENDED) return
        cancelAlerts()
        closeTransport()
        mutableState.value = CallState.ENDED
        log("state -> ENDED ($reason)")
    }

    /** Local offer/answer (type, sdp, null) or candidate (ICE, null, json) of the transport, to the peer. */
    fun sendLocalSignal(type: SignalType, sdp: String?, iceJson: String?) {
        val peer = peerIdFlow.value ?: return
        when (type) {
            SignalType.OFFER -> signaling.sendVideoOffer(peer, callId, sdp ?: return)
            SignalType.ANSWER -> signaling.sendVideoAnswer(peer, callId, sdp ?: return)
            SignalType.ICE -> signaling.sendVideoIce(peer, callId, iceJson ?: return)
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
