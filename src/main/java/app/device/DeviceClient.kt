package app.device

import android.content.Context
import android.util.Base64
import android.util.Log
import app.service.handlers.AreaCallHandler
import app.service.handlers.SosAlertCallback
import app.videocall.WebRtcTransport
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * The device's one Socket.IO connection to the platform: binds each server event to its decoder slot in
 * [DeviceEventListener] / [SocketEventListener], holds the callbacks and state those decoders read and write,
 * and sends the device's requests.
 */
class DeviceClient(context: Context, @JvmField val scope: CoroutineScope, private val serverUrl: String) {
    class Identity(@JvmField var deviceId: String = "")

    @JvmField var socket: Socket? = null
    @JvmField @Volatile var connected = false
    @JvmField @Volatile var connecting = false
    @JvmField @Volatile var reconnecting = false
    @JvmField var reconnectAttempts = 0
    @JvmField val initialReconnectDelay = 1000L
    @JvmField var reconnectDelay = initialReconnectDelay
    @JvmField @Volatile var lastPongTime = 0L
    @JvmField @Volatile var lastHeartbeatMillis = 0L
    @JvmField var heartbeatJob: Job? = null
    @JvmField var sessionJob: Job? = null
    @JvmField var connectJob: Job? = null
    @JvmField var keepAliveActive = false
    @JvmField var keepAliveStartTime = 0L
    @JvmField var registeredAt = 0L
    @JvmField val identity = Identity()
    @JvmField val roleManager = RoleManager(context.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE))

    // DeviceEventListener slots
    @JvmField var connectedCallback: Function0<*>? = null
    @JvmField var disconnectedCallback: Function0<*>? = null
    @JvmField var heartbeatTimeoutCallback: Function0<*>? = null
    @JvmField var channelListCallback: Function1<Any?, *>? = null
    @JvmField var registrationFailedCallback: Function1<Any?, *>? = null
    @JvmField var deviceOnlineCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var deviceOfflineCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var applyChannelResultCallback: Function2<Any?, Any?, *>? = null
    @JvmField var pttGrantedCallback: Function1<Any?, *>? = null
    @JvmField var pttDeniedCallback: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var pttTakenCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var pttFreeCallback: Function1<Any?, *>? = null
    @JvmField var pttForceReleasedCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var voiceDataCallback: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, *>? = null
    @JvmField var storedVoiceCallback: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var lateJoinStartCallback: Function2<Any?, Any?, *>? = null
    @JvmField var lateJoinFrameCallback: Function1<Any?, *>? = null
    @JvmField var lateJoinEndCallback: Function2<Any?, Any?, *>? = null
    @JvmField var codecDowngradedCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var codecUpgradedCallback: Function1<Any?, *>? = null
    @JvmField var sosAlertCallback: SosAlertCallback? = null
    @JvmField var sosLocationUpdateCallback: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var sosCancelledCallback: Function2<Any?, Any?, *>? = null
    @JvmField var selectiveCallGrantedCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var selectiveCallIncomingCallback: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var selectiveCallEndedCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var fullDuplexCallGrantedCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var fullDuplexCallIncomingCallback: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var fullDuplexCallEndedCallback: Function2<Any?, Any?, *>? = null
    @JvmField var deviceCommandCallback: Function1<Any?, *>? = null
    @JvmField var geofenceAlertCallback: Function3<Any?, Any?, Any?, *>? = null

    // SocketEventListener slots
    @JvmField var geofenceListener: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var areaCallHandler: AreaCallHandler? = null
    @JvmField var onErrorListener: Function1<Any?, *>? = null
    @JvmField var reassignListener: Function1<Any?, *>? = null
    @JvmField var videoCallListener: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var videoGrantedListener: Function2<Any?, Any?, *>? = null
    @JvmField var videoCallFailedListener: Function1<Any?, *>? = null
    @JvmField var videoOfferHandler: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var videoAnswerHandler: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var videoIceHandler: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var videoEndHandler: Function3<Any?, Any?, Any?, *>? = null
    @JvmField var monitorRequestListener: Function2<Any?, Any?, *>? = null
    @JvmField var monitorAnswerListener: Function2<Any?, Any?, *>? = null
    @JvmField var monitorIceListener: Function2<Any?, Any?, *>? = null
    @JvmField var monitorStopListener: Function2<Any?, Any?, *>? = null
    @JvmField var monitorSwitchCameraListener: Function1<Any?, *>? = null
    @JvmField var textMessageListener: Function1<Any?, *>? = null
    @JvmField var broadcastListener: Function4<Any?, Any?, Any?, Any?, *>? = null
    @JvmField var otaConfigListener: Function2<Any?, Any?, *>? = null
    @JvmField var audioConfigListener: Function5<Any?, Any?, Any?, Any?, Any?, *>? = null
    @JvmField var registerListener: Function4<Any?, Any?, Any?, Any?, *>? = null

    /** Opens the socket (once) and binds every server event to its decoder slot. */
    fun connect() {
        val s = socket ?: IO.socket(serverUrl, IO.Options().apply {
            transports = arrayOf("websocket")
            reconnectionDelay = 1000
            reconnectionDelayMax = 8000
        }).also { bind(it); socket = it }
        connecting = true
        s.connect()
    }

    private fun bind(s: Socket) {
        val deviceEvents = listOf(
            Socket.EVENT_CONNECT, "channel_list", "registration_failed", "device_online", "device_offline",
            "apply_channel_result", "ptt_granted", "ptt_denied", "ptt_taken", "ptt_free", "ptt_force_released",
            "pong", "voice_data", "late_join_start", "late_join_frame", "late_join_end", "codec_downgraded",
            "codec_upgraded", "sos_alert", "sos_location_update", "sos_cancelled", Socket.EVENT_DISCONNECT,
            "selective_call_granted", "selective_call_incoming", "selective_call_ended", "full_duplex_call_granted",
            "full_duplex_call_incoming", "full_duplex_call_ended", "device_command", "geofence_alert"
        )
        deviceEvents.forEachIndexed { i, event -> s.on(event, DeviceEventListener(this, i)) }
        val socketEvents = listOf(
            "geofence", "area_call", Socket.EVENT_CONNECT_ERROR, "dynamic_regroup", "video_call_incoming",
            "video_call_granted", "video_call_failed", "video_offer", "video_answer", "video_ice", "video_call_end",
            "monitor_request", "monitor_answer", "monitor_ice", "monitor_stop", "monitor_switch_camera",
            "text_message", "broadcast", "ota_config", "audio_config", "reconnect_attempt", "registered",
            "role_update", "permission_denied"
        )
        socketEvents.forEachIndexed { i, event -> if (i != 0 && i != 20) s.on(event, SocketEventListener(this, i)) }
        s.io().on("reconnect_attempt", SocketEventListener(this, 20))
        // A disconnect the server made is not retried by Socket.IO itself: retry with backoff
        s.on(Socket.EVENT_DISCONNECT) { args ->
            if (args.firstOrNull() == "io server disconnect") scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        reconnecting = true
        val wait = reconnectDelay
        reconnectAttempts++
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(8000L)
        scope.launch {
            delay(wait)
            if (reconnecting) ensureConnected()
        }
    }

    fun disconnect() {
        heartbeatJob?.cancel()
        socket?.disconnect()
    }

    /** Tears the socket down and connects again. */
    fun reconnect() {
        Log.i("DeviceClient", "reconnect")
        heartbeatJob?.cancel()
        socket?.disconnect()
        connect()
    }

    fun ensureConnected() {
        if (!connected && !connecting) connect()
    }

    fun reconnectOnNetworkChange(reason: String) {
        Log.i("DeviceClient", "network change ($reason): reconnect now")
        reconnect()
    }

    fun register(deviceId: String, token: String, version: String, codec: String) {
        identity.deviceId = deviceId
        socket?.emit("register", JSONObject().put("deviceId", deviceId).put("token", token)
            .put("version", version).put("codec", codec))
    }

    fun joinChannel(channel: String) {
        socket?.emit("join_channel", JSONObject().put("channel", channel))
    }

    fun regroup(channel: String) {
        socket?.emit("regroup", JSONObject().put("channel", channel))
    }

    /** Asks for the floor of the current channel; the answer is ptt_granted or ptt_denied. */
    fun requestPtt(priority: Int) {
        socket?.emit("ptt_request", JSONObject().put("priority", priority))
    }

    fun releasePtt() {
        socket?.emit("ptt_release", JSONObject())
    }

    /** One voice frame (the engine's packet: codec tag byte + payload) for the channel, as Base64 text. */
    fun sendVoiceData(data: ByteArray) {
        socket?.emit("voice_data", JSONObject().put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    /** A text message to a channel or a device; the platform's ack is logged. */
    fun sendTextMessage(toType: String, toId: String, body: String) {
        socket?.emit("text_message", JSONObject().put("toType", toType).put("toId", toId).put("body", body), MessageAckLogger(0))
    }

    /** Pings every [HEARTBEAT_MS]; a pong older than [HEARTBEAT_TIMEOUT_MS] means a dead link. */
    fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                if (System.currentTimeMillis() - lastPongTime > HEARTBEAT_TIMEOUT_MS) {
                    heartbeatTimeoutCallback?.invoke()
                    return@launch
                }
                lastHeartbeatMillis = System.currentTimeMillis()
                socket?.emit("heartbeat", JSONObject().put("deviceId", identity.deviceId))
                delay(HEARTBEAT_MS)
            }
        }
    }

    companion object {
        const val HEARTBEAT_MS = 5_000L
        const val HEARTBEAT_TIMEOUT_MS = 20_000L

        @JvmStatic
        fun parseIceServers(data: JSONObject): List<IceServer> {
            val arr = data.optJSONArray("iceServers") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                IceServer(it.optString("urls"), it.optString("username").ifEmpty { null },
                    it.optString("credential").ifEmpty { null })
            }.also { servers ->
                // The platform's ICE servers for the call being set up; WebRtcTransport falls back to STUN when empty
                WebRtcTransport.dynamicIceServers = servers.map {
                    PeerConnection.IceServer.builder(it.urls).setUsername(it.username ?: "").setPassword(it.credential ?: "")
                        .createIceServer()
                }
            }
        }
    }
}
