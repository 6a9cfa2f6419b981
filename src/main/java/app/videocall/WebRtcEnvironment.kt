package app.videocall

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/** The process-wide WebRTC factory and EGL context, made once. */
object WebRtcEnvironment {
    @Volatile
    var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null

    @Synchronized
    fun ensureInit(context: Context): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        if (eglBase == null) eglBase = EglBase.create()
        return PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
    }
}
