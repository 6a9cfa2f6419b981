/*
 * Checks which codec AudioCodec.fromValue picks. Null and unknown names give PCM, and so does
 * "opus" without the native library. "amr" gives PCM until ShadowMediaCodecList holds both an
 * AMR-NB encoder and an AMR-NB decoder, and then gives AMR_NB.
 */
package net.fenvebex.app.model

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class AudioCodecTest {

    @Test
    fun unknownAndPcmValuesAndMissingOpusFallBackToPcm() {
        assertEquals(AudioCodec.PCM, AudioCodec.fromValue(null))
        assertEquals(AudioCodec.PCM, AudioCodec.fromValue("g711"))
        // the Opus native library is absent here
        assertEquals(AudioCodec.PCM, AudioCodec.fromValue("opus"))
        // no AMR codec on this device and no Opus either: PCM
        assertEquals(AudioCodec.PCM, AudioCodec.fromValue("amr"))
    }

    @Test
    fun amrNeedsThePlatformsAmrCodecs() {
        // Registers an AMR-NB (8000 Hz, mono) encoder and decoder; only the case with both present
        // is checked.
        for (encoder in listOf(true, false)) {
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder()
                    .setName(if (encoder) "amr.encoder" else "amr.decoder")
                    .setIsEncoder(encoder)
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1))
                            .setIsEncoder(encoder)
                            .build()
                    )
                    .build()
            )
        }
        assertEquals(AudioCodec.AMR_NB, AudioCodec.fromValue("amr"))
    }
}
