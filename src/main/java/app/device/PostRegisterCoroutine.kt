package app.device

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The job launched after each registration: starts the heartbeat of the new session. */
class PostRegisterCoroutine(private val client: DeviceClient, completion: Continuation<*>?) :
    (CoroutineScope, Continuation<Unit>) -> Any? {
    private val body: suspend () -> Unit = { client.startHeartbeat() }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        body.startCoroutineUninterceptedOrReturn(completion)
}
