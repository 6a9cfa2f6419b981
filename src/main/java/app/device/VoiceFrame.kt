package app.device

/** One voice frame as the platform sends it (live, late-join or stored). */
class VoiceFrame(
    @JvmField val speakerId: String?,
    @JvmField val speakerName: String?,
    @JvmField val seq: Long,
    @JvmField val codec: String,
    @JvmField val data: ByteArray,
    @JvmField val isStored: Boolean,
    @JvmField val msgId: String?
)
