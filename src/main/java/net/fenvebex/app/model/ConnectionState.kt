/*
 * Lists four connection stages, from disconnected through registered.
 */
package net.fenvebex.app.model

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    REGISTERED,
}
