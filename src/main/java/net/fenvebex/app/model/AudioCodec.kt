package net.fenvebex.app.model

import codec.AmrNbCodec
import net.fenvebex.app.audio.OpusCodec

/** 音频编码及其协议中的 codec 字段值。 */
enum class AudioCodec(val value: String) {
    /**
     * Each value is the string carried in the protocol's codec field. fromValue turns null or
     * unknown strings into PCM.
     */
    PCM("pcm"),
    OPUS("opus"),
    AMR_NB("amr");
    companion object {
        /**
         * 按对端上报的 codec 字段值解析编码：
         * - "opus" → 本地可用则返回 OPUS，否则 PCM；
         * - "amr"  → 本地可用则返回 AMR_NB，否则同 "opus"（OPUS 或 PCM）；
         * - 其它（含 null / "pcm"）→ PCM。
         */
        fun fromValue(v: String?): AudioCodec = when (v) {
            "opus" -> if (OpusCodec.isAvailable()) OPUS else PCM
            "amr"  -> if (AmrNbCodec.isAvailable()) AMR_NB else if (OpusCodec.isAvailable()) OPUS else PCM
            else   -> PCM
        }
    }
}
