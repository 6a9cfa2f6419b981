/*
 * Sets up one WebRTC peer connection for a video call, with a front-camera video track and a
 * microphone track, and exchanges SDP and ICE with a remote peer. attachSurfaces should run before
 * startCall: it builds the local preview and initializes the remote renderer on the shared EGL
 * context, and startCall connects local video only to a renderer that exists at that moment.
 * startCall, or startCallWithSpeakerphone, which first switches audio routing, creates the
 * connection, the tracks and optionally an offer. applyRemoteSignal feeds in the peer's offers,
 * answers and candidates. release tears everything down, restores audio routing and resets the
 * one-time remote-sink flag.
 */
package app.videocall

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.ViewGroup
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC 传输层：
 * - 维护 PeerConnectionFactory / RTCConfiguration / PeerConnection 的生命周期
 * - 创建本地音视频轨，并把本地/远端视频挂载到渲染器
 * - 处理远端 SDP Offer/Answer 与 ICE Candidate
 */
class WebRtcTransport(private val context: Context) : Transport {
    @JvmField val logTag = "WebRtcTransport"
    private var factory: PeerConnectionFactory? = null
    /**
     * Null until startCall creates it and again after release; applyRemoteSignal drops any signal
     * that arrives while it is null instead of queuing it.
     */
    var peerConnection: PeerConnection? = null

    // 渲染与设备
    var eglBase: EglBase? = null
    var localRenderer: SurfaceViewRenderer? = null
    var remoteRenderer: SurfaceViewRenderer? = null
    private var container: ViewGroup? = null
    var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null

    // Local offers/answers (type, sdp, null) and candidates (ICE, null, json) go to the peer through this.
    var signalCallback: ((SignalType, String?, String?) -> Unit)? = null

    // 事件监听回调（由 startCall 设置）
    private var eventListener: CallListener? = null
    
    // 音频路由状态记录
    private var speakerEnabled: Boolean = false
    /**
     * Filled only by startCallWithSpeakerphone and written back by release only while
     * speakerEnabled is true.
     */
    private var savedAudioMode: Int = 0
    private var savedSpeakerphone: Boolean = false
    
    // 远端视频是否已接入（只接入一次）
    private var remoteSinkAttached: Boolean = false

    /**
     * Any exception is logged and swallowed, so the caller gets no signal that either renderer
     * failed to initialize.
     */
    fun attachSurfaces(container: ViewGroup, remoteRenderer: SurfaceViewRenderer) {
        this.container = container
        this.remoteRenderer = remoteRenderer
        try {
            // 获取共享的 EGL
            if (eglBase == null) {
                WebRtcEnvironment.ensureInit(context)
                eglBase = WebRtcEnvironment.eglBase
            }
            // If the shared environment leaves eglBase null, this throws into the catch below and
            // both renderer setups are skipped.
            val ctx = eglBase!!.eglBaseContext

            // 在容器中创建并初始化本地预览
            createLocalPreview(ctx)
            // 初始化远端渲染器
            initRenderer(remoteRenderer, ctx)
        } catch (e: Exception) {
            Log.e(logTag, "attachSurfaces failed: ${e.message}", e)
        }
    }

    /**
     * 在容器中创建并初始化本地预览渲染器，已有的旧渲染器会先被移除并释放
     */
    fun createLocalPreview(eglCtx: EglBase.Context) {
        // Without a container the method returns early and leaves any existing localRenderer
        // untouched.
        val parent = container ?: return
        // 如果已经有本地渲染器，先从容器移除并释放，避免重复 init 抛 IllegalStateException
        localRenderer?.let { old ->
            try { parent.removeView(old) } catch (_: Exception) {}
            try { old.release() } catch (_: Exception) {}
        }
        // Cleared before the new view is built, so a failed construction never leaves a released
        // renderer referenced.
        localRenderer = null

        val lr = SurfaceViewRenderer(parent.context)
        lr.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // 确保本地预览渲染层叠加在远端渲染层之上
        lr.setZOrderMediaOverlay(true)
        // localRenderer is assigned even if init below fails, because that failure is only logged.
        parent.addView(lr)
        localRenderer = lr
        try {
            lr.init(eglCtx, null)
        } catch (e: Exception) {
            Log.e(logTag, "本地预览 init 失败: ${e.message}", e)
        }
        // Mirroring suits the front camera that startCall picks first.
        lr.setMirror(true)
    }

    // 初始化 SurfaceViewRenderer 的辅助方法
    fun initRenderer(renderer: SurfaceViewRenderer, eglCtx: EglBase.Context?) {
        // A null context leaves the renderer untouched.
        if (eglCtx == null) return
        try {
            renderer.init(eglCtx, null)
        } catch (e: Exception) {
            // 视图已初始化时通常会抛出 IllegalStateException("Already initialized")，
            // 为避免 release-init 竞态导致的状态不一致，这里安全忽略并将其视为已初始化成功。
            val msg = e.message ?: ""
            // Matching on the message text keeps "already initialized" as the only init failure
            // that is treated as success; every other exception is logged as an error.
            if (e is IllegalStateException && msg.contains("Already initialized", ignoreCase = true)) {
                Log.d(logTag, "safeInit: 渲染面已 init，直接复用（规避 release-init 竞态）")
            } else {
                Log.e(logTag, "safeInit 初始化失败: ${e.message}", e)
            }
        }
    }

    /**
     * The steps run in order: factory, config, peer connection, video, audio, offer. If creating
     * the connection fails, the method returns and builds nothing else. Video and audio have
     * separate try blocks, so either can fail without stopping the other.
     */
    fun startCall(createOffer: Boolean, listener: CallListener?) {
        this.eventListener = listener
        try {
            // Locks on this transport so that two concurrent calls do not both fill factory or
            // eglBase.
            synchronized(this) {
                if (factory == null) {
                    factory = WebRtcEnvironment.ensureInit(context)
                }
                if (eglBase == null) {
                    eglBase = WebRtcEnvironment.eglBase
                }
            }
            // 默认使用 Google 公共 STUN；外部设置了非空的动态 ICE 列表时优先使用
            val iceServers = dynamicIceServers?.takeIf { it.isNotEmpty() } ?: defaultIceServers
            // 调试：打印当前使用的 STUN/动态配置（不打印密钥）
            Log.i(logTag, "createPeerConnection iceServers=${iceServers.size} 台（dynamic=${dynamicIceServers != null}）")
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                // Gathering goes on after the first round, so new candidates can still appear
                // later in the call.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceCandidatePoolSize = 2
                tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            }
        peerConnection = factory!!.createPeerConnection(rtcConfig, PeerConnectionObserver(this))
    } catch (e: Exception) {
            Log.e(logTag, "createPeerConnection failed: ${e.message}", e)
        return
    }
        val pc = peerConnection ?: return

        // 初始化 SurfaceTextureHelper 和 VideoCapturer（默认前置相机）
        try {
            val enumerator = Camera2Enumerator(context)
            // With a back camera listed first and a front camera second, the front one is chosen.
            // With no front camera the first device is used, and with no devices the result is
            // null and no video is set up.
            val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull()
            if (frontCamera != null) {
                // as? yields null for a capturer that is not a CameraVideoCapturer; initialize and
                // startCapture are then skipped, but the track is still created and added.
                videoCapturer = (enumerator.createCapturer(frontCamera, null) as? CameraVideoCapturer)
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                videoSource = factory!!.createVideoSource(false)
                videoCapturer?.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
                // Requests 640x480 at 30 frames per second.
                videoCapturer?.startCapture(640, 480, 30)
                localVideoTrack = factory!!.createVideoTrack("local_video", videoSource!!)
                // Only a renderer present now gets a sink; a preview created later by
                // createLocalPreview is not connected to this track.
                localVideoTrack?.let { lv ->
                    // 无层级接入：仅当本地渲染器存在时才挂接到渲染器
                    localRenderer?.let { lr ->
                        lv.addSink(lr)
                    }
                }
                pc.addTrack(localVideoTrack)
                Log.i(logTag, "本地视频轨已创建并 addTrack（noUI=${localRenderer==null}），capturer.startCapture 已调用")
            } else {
                Log.w(logTag, "未找到摄像头，仅信令不采集本地视频")
            }
        } catch (e: Exception) {
            Log.e(logTag, "本地视频轨初始化失败: ${e.message}", e)
        }

        // 初始化本地音频轨（独立保护，不影响视频）
        try {
            val audioConstraints = MediaConstraints()
            audioSource = factory!!.createAudioSource(audioConstraints)
            localAudioTrack = factory!!.createAudioTrack("local_audio", audioSource!!)
            pc.addTrack(localAudioTrack)
            Log.i(logTag, "本地音频轨已添加(麦克风) addTrack 完成")
        } catch (e: Exception) {
            Log.e(logTag, "本地音频轨初始化失败(不影响视频): ${e.message}", e)
        }

        // Only the offering side creates an SDP here; the answering side waits for
        // applyRemoteSignal to receive an OFFER.
        if (createOffer) {
            val sdpCallbacks = OfferHandler(1, this)
            peerConnection?.createOffer(OfferSdpObserver(sdpCallbacks, 1), MediaConstraints())
        }
    }
    /**
     * An OFFER or ANSWER with a null sdp is ignored. Remote offers go to a RemoteOfferHandler
     * bound to this transport, while answers use the shared SdpCallbacks object.
     */
    fun applyRemoteSignal(type: SignalType, sdp: String?, iceJson: String?) {
        when (type) {
            SignalType.OFFER -> {
                if (sdp == null) return
                val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
                val callbacks = RemoteOfferHandler(2, this)
                val pc = peerConnection ?: return
                pc.setRemoteDescription(RemoteSdpObserver(desc, callbacks), desc)
            }
            SignalType.ANSWER -> {
                if (sdp == null) return
                val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
                val callbacks = SdpCallbacks
                val pc = peerConnection ?: return
                pc.setRemoteDescription(RemoteSdpObserver(desc, callbacks), desc)
            }
            SignalType.ICE -> {
                val ice = iceJson?.takeIf { it.isNotBlank() }?.let { js ->
                    try {
                        val j = JSONObject(js)
                        // Missing fields fall back to defaults: {"candidate":"x"} becomes sdpMid
                        // "" and sdpMLineIndex 0. Malformed JSON is logged and the candidate is
                        // dropped.
                        IceCandidate(
                            j.optString("sdpMid", ""),
                            j.optInt("sdpMLineIndex", 0),
                            j.optString("candidate", "")
                        )
                    } catch (e: Exception) {
                        Log.w("WebRtcTransport", "iceFromJson failed: " + e.message)
                        null
                    }
                }
                if (ice != null) {
                    val pc = peerConnection ?: return
                    pc.addIceCandidate(ice)
                }
            }
            else -> {}
        }
    }

    // 启动通话（带扬声器开关），用于控制语音下的免提（不影响视频）
    fun startCallWithSpeakerphone(createOffer: Boolean, listener: CallListener?) {
        // The listener is set here and set again by startCall.
        this.eventListener = listener
        // 无论是否视频，语音也要走免提通路：记录旧状态并切换到免提
        val tag = logTag
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The current mode and speaker state are saved before they are changed, so release can
            // put them back.
            savedAudioMode = am.mode
            savedSpeakerphone = am.isSpeakerphoneOn
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true
            Log.i(tag, "指挥对讲：已开启扬声器外放")
        } catch (e: Exception) {
            Log.e(tag, "enableSpeakerphone 失败: ${e.message}", e)
        }
        // Set even when the AudioManager calls above failed, so release still runs its restore
        // step.
        speakerEnabled = true
        startCall(createOffer, listener)
    }

    /**
     * Capture stops before the capturer and its SurfaceTextureHelper are disposed, and each track
     * is disposed before its source. The factory reference is only dropped, and the next startCall
     * fetches it again from WebRtcEnvironment. Renderers are cleared but not released, so
     * attachSurfaces and createLocalPreview can reuse or replace them.
     */
    fun release() {
        // 恢复音频路由
        if (speakerEnabled) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.mode = savedAudioMode
                am.isSpeakerphoneOn = savedSpeakerphone
            } catch (_: Exception) {}
            speakerEnabled = false
        }
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        try { localAudioTrack?.dispose() } catch (_: Exception) {}
        localAudioTrack = null
        try { audioSource?.dispose() } catch (_: Exception) {}
        audioSource = null
        try { localVideoTrack?.dispose() } catch (_: Exception) {}
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        peerConnection?.dispose()
        peerConnection = null
        factory = null
        try { localRenderer?.clearImage() } catch (_: Exception) {}
        try { remoteRenderer?.clearImage() } catch (_: Exception) {}
        // 保持 eglBase 供复用或上层自行管理
        // 让下一次可重新接入远端
        remoteSinkAttached = false
        eventListener = null
    }

    companion object {
        /**
         * Volatile, so a list assigned on another thread is seen by the next startCall.
         */
        @Volatile
        var dynamicIceServers: List<PeerConnection.IceServer>? = null

        val defaultIceServers: List<PeerConnection.IceServer> = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )

        @JvmStatic
        fun attachRemoteSink(transport: WebRtcTransport, track: VideoTrack) {
            // 远端视频只接入一次，挂到远端渲染器上
            if (transport.remoteSinkAttached) return
            // The flag is set before addSink, so if addSink throws, no other remote track is tried
            // until release resets it; a second video track is likewise ignored.
            transport.remoteSinkAttached = true
            try {
                track.addSink(transport.remoteRenderer)
            } catch (e: Exception) {
                Log.e(transport.logTag, "addRemoteSink failed: ${e.message}", e)
            }
        }
    }
}
