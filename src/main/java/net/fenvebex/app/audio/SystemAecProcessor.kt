package net.fenvebex.app.audio

/**
 * SystemAecProcessor — 依赖 Android 系统 AEC，process 原样返回输入帧。
 */
object SystemAecProcessor : AecProcessor {
    /**
     * Returns the same array instance, so later edits by the caller also change the input.
     */
    override fun process(frame: ByteArray): ByteArray = frame
    override fun release() {}
    override val name = "system"
    override val isAvailable: Boolean = true
}
