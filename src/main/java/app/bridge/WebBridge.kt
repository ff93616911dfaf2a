/*
 * Connects native code and the page in a WebView by exchanging JSON BridgeMessage objects. A
 * native-to-web request gets an id and an entry in pendingRequests that holds a
 * CompletableDeferred and a timeout job. It then suspends until handleMessage receives a response
 * or error for that id, or until ActionTimeoutJob fails it. Incoming web requests and events go to
 * handlers registered per action and run in scope, and a request's handler result is sent back as
 * a response. Outgoing messages are serialized by Gson and injected as script on the WebView's
 * thread.
 */
package app.bridge

import android.webkit.JavascriptInterface
import app.webview.ComeWebView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.openvision.come.model.BridgeCode
import com.openvision.come.model.BridgeMessage
import com.openvision.come.model.BridgeMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The returned value becomes the payload of the response to a web request; for events it is
 * discarded.
 */
typealias ActionHandler = suspend (BridgeMessage, WebBridge) -> Any

/**
 * Uses Gson for JSON parsing, CompletableDeferred for request/response correlation,
 * and WebView.evaluateJavascript() for native -> web message dispatch.
 */
class WebBridge(
    private val webView: ComeWebView,
    private val scope: CoroutineScope
) {
    private val gson = Gson()
    /**
     * Keyed by request id. Whichever comes first of a reply, the timeout job or the finally in
     * request removes the entry, and these can run on different threads.
     */
    internal val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    private val handlers = ConcurrentHashMap<String, ActionHandler>()
    /**
     * The counter suffix keeps ids distinct when several are made in the same millisecond.
     */
    private val idCounter = AtomicInteger(1)
    private val bridgeName = "ComeAppBridge"

    init {
        // The page's script sends its messages through handleMessage.
        webView.addJavascriptInterface(this, bridgeName)
    }

    /**
     * Pairs the caller's deferred with its timeout job, so a reply can cancel the timer.
     */
    internal class PendingRequest(val deferred: CompletableDeferred<Any?>, val job: Job)

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Native calls web content and suspends until the web side replies or the timeout expires.
     */
    suspend fun request(action: String, payload: Any?, timeoutMillis: Long): Any? {
        val id = nextId()
        val deferred = CompletableDeferred<Any?>()

        /**
         * The timer starts before the message is sent, so timeoutMillis counts from this point.
         */
        val job = scope.launch {
            ActionTimeoutJob(timeoutMillis, deferred, this@WebBridge, id, action).run()
        }

        /**
         * Registered before sending, so a quick reply from the page already finds the entry.
         */
        pendingRequests[id] = PendingRequest(deferred, job)

        val message = BridgeMessage(
            id = id,
            type = "request",
            action = action,
            payload = payload,
            meta = BridgeMeta(timestamp = System.currentTimeMillis(), source = "native")
        )
        sendToWeb(message)

        return try {
            deferred.await()
        } finally {
            pendingRequests.remove(id)
            job.cancel()
        }
    }

    /**
     * Fire-and-forget event from native to web.
     */
    fun sendEvent(action: String, payload: Serializable?) {
        val message = BridgeMessage(
            id = nextId(),
            type = "event",
            action = action,
            payload = payload,
            meta = BridgeMeta(timestamp = System.currentTimeMillis(), source = "native")
        )
        sendToWeb(message)
    }

    private fun nextId(): String {
        // Base-36 millis plus counter, e.g. millis 36000 with counter 5 gives "n-rs0-5".
        return "n-${System.currentTimeMillis().toString(36)}-${idCounter.getAndIncrement()}"
    }

    // -------------------------------------------------------------------------
    // Message routing from web -> native
    // -------------------------------------------------------------------------

    /**
     * Entry point for incoming JSON messages from the web side.
     */
    @JavascriptInterface
    fun handleMessage(rawMessage: String?) {
        if (rawMessage.isNullOrEmpty()) return

        val msg = try {
            // Malformed JSON is logged and the message is dropped; a blank or null message is dropped.
            gson.fromJson<BridgeMessage>(rawMessage, BridgeMessageType().type) ?: return
        } catch (_: JsonParseException) {
            println("Invalid JSON message from web: $rawMessage")
            return
        }

        when (msg.type) {
            "request" -> {
                // An unknown action gets an INVALID_ACTION error reply addressed to the request id
                // instead of being dropped silently.
                val handler = handlers[msg.action]
                if (handler != null) {
                    // The handler's return value is sent as the response, with replyTo the request id.
                    scope.launch {
                        val result = handler.invoke(msg, this@WebBridge)
                        sendToWeb(BridgeMessage(
                            id = nextId(),
                            type = "response",
                            action = msg.action,
                            payload = result,
                            meta = BridgeMeta(replyTo = msg.id)
                        ))
                    }
                } else {
                    sendToWeb(BridgeMessage(
                        id = nextId(),
                        type = "error",
                        action = msg.action,
                        payload = mapOf(
                            "code" to BridgeCode.INVALID_ACTION.code,
                            "message" to "No handler for action: ${msg.action}"
                        ),
                        meta = BridgeMeta(replyTo = msg.id)
                    ))
                }
            }
            "response", "error" -> {
                // Falls back to the message's own id when meta or replyTo is missing, so the page
                // may also answer by reusing the request id.
                val replyTo = msg.meta?.replyTo ?: msg.id
                // Late or duplicate replies, such as one arriving after a timeout removed the
                // entry, find nothing and are ignored.
                val pending = pendingRequests.remove(replyTo) ?: return
                // Cancelled first, so the timer cannot fail a request that has already been
                // answered.
                pending.job.cancel()
                if (msg.type == "response") {
                    pending.deferred.complete(msg.payload)
                } else {
                    // The error payload is wrapped in ActionError, which await in request then
                    // throws to the caller.
                    pending.deferred.completeExceptionally(ActionError(msg.payload))
                }
            }
            "event" -> {
                val handler = handlers[msg.action]
                if (handler != null) {
                    // Events get no reply; the handler's result is discarded.
                    scope.launch { handler.invoke(msg, this@WebBridge) }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Handler registry
    // -------------------------------------------------------------------------

    /**
     * Registers a handler for a specific action.
     * The registered lambda must be a `suspend (BridgeMessage, WebBridge) -> Any` function.
     */
    fun registerHandler(action: String, handler: ActionHandler) {
        // A later registration for the same action replaces the earlier handler.
        handlers[action] = handler
    }

    // -------------------------------------------------------------------------
    // Sending to web
    // -------------------------------------------------------------------------

    private fun sendToWeb(message: BridgeMessage) {
        val json = gson.toJson(message)
        // The JSON is embedded as an object literal. The script prefers _handleMessage on
        // window.__ComeAppBridge__ and passes it a MessageEvent; otherwise it falls back to
        // window.postMessage with the raw object.
        val script = """
            (function() {
                const message = new MessageEvent('message', { data: $json });
                if (window.__${bridgeName}__ && typeof window.__${bridgeName}__._handleMessage === 'function') {
                    window.__${bridgeName}__._handleMessage(message);
                } else if (window.postMessage) {
                    window.postMessage($json, '*');
                }
            })();
        """.trimIndent()

        // evaluateJavascript must run on the WebView's thread, but sendToWeb is also called from
        // handleMessage and from coroutines on other threads, so the call is posted to the view.
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
