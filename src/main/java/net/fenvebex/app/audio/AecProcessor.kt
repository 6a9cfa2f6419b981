package net.fenvebex.app.audio

/**
 * AecProcessor — AEC 算法统一接口。
 */
interface AecProcessor {
    /** 处理一帧输入音频，返回消回声后的帧 */
    fun process(frame: ByteArray): ByteArray

    /** 释放资源 */
    fun release()

    /** 算法名称 */
    val name: String

    /** 算法是否可用 */
    val isAvailable: Boolean
}
