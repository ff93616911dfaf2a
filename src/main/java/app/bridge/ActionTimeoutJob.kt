/*
 * Waits out a request's timeout and, if the web side has not answered by then, drops the pending
 * entry from the bridge and fails the waiting caller with a timeout ActionError.
 */
package app.bridge

import com.openvision.come.model.BridgeCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal class ActionTimeoutJob(
    private val timeoutMillis: Long,
    private val deferred: CompletableDeferred<Any?>,
    private val bridge: WebBridge,
    private val requestId: String,
    private val action: String
) {
    suspend fun run() {
        delay(timeoutMillis)
        // isActive is false once a reply, an error or the caller's cancellation has completed the
        // deferred, so a timer that fires late does nothing.
        if (deferred.isActive) {
            bridge.pendingRequests.remove(requestId)
            deferred.completeExceptionally(
                ActionError(
                    mapOf(
                        "code" to BridgeCode.TIMEOUT.code,
                        "message" to "Call to action '$action' timed out after ${timeoutMillis}ms"
                    )
                )
            )
        }
    }
}
