package codec

import android.media.MediaCodecList
import android.media.MediaFormat

/** Whether this device's MediaCodec has an AMR-NB encoder and decoder (app.audio.AmrCodec uses both). */
object AmrNbCodec {
    @JvmStatic
    fun isAvailable(): Boolean {
        val amr = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { info -> info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_AMR_NB, true) } }
        return amr.any { it.isEncoder } && amr.any { !it.isEncoder }
    }
}
