package net.fenvebex.app.model

/**
 * Sending and cancelling are the transitional states between idle and active.
 */
enum class SosState {
    IDLE,        // 空闲
    SENDING,     // 正在发送
    ACTIVE,      // SOS已激活
    CANCELLING   // 正在取消
}
