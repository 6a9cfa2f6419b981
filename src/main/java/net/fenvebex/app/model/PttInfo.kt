/*
 * Immutable snapshot of push-to-talk state, with optional channel, speaker and reason details.
 */
package net.fenvebex.app.model

data class PttInfo(
    val state: PttState,
    val channel: String? = null,
    val speakerId: String? = null,
    val speakerName: String? = null,
    val reason: String? = null
)
