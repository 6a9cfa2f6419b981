/*
 * The push-to-talk states that a PttInfo snapshot can carry.
 */
package net.fenvebex.app.model

enum class PttState {
    IDLE,
    REQUESTING,
    GRANTED,
    DENIED,
    LISTENING
}
