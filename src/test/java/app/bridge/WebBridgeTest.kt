/*
 * Tests WebBridge on a ComeWebView inside a plain Activity. Replies from the page are fed in as
 * JSON strings through handleMessage, and native output is read as the last evaluated JavaScript.
 * request() starts bridge.request in a main-thread coroutine and idles the looper so the outgoing
 * message is sent. runCatching turns the outcome into a Result that getCompleted can return.
 */
package app.bridge

import android.app.Activity
import android.os.Looper
import app.webview.ComeWebView
import com.openvision.come.model.BridgeMessage
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * getCompleted on Deferred is experimental, hence the opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = ComeWebView(activity).also { activity.setContentView(it) }
    private val bridge = WebBridge(webView, MainScope())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastScript(): String? = shadowOf(webView).lastEvaluatedJavascript

    private fun request(timeoutMillis: Long = 1000) =
        MainScope().async { runCatching { bridge.request("ask", mapOf("q" to 1), timeoutMillis) } }
            .also { idle() }

    /**
     * Native ids are matched by their n- prefix, which keeps them apart from the w- ids the tests
     * use for the page.
     */
    private fun lastId() = Regex("\"id\":\"(n-[^\"]+)\"").find(lastScript()!!)!!.groupValues[1]

    @Test
    fun requestIsAnsweredByResponseOrErrorOrTimesOut() {
        val answered = request()
        assertTrue(lastScript()!!.contains("\"type\":\"request\",\"action\":\"ask\",\"payload\":{\"q\":1}"))
        // The response is matched to the pending request through meta.replyTo. Gson parses the
        // number 2 as the Double 2.0.
        bridge.handleMessage("""{"id":"w-1","type":"response","action":"ask","payload":{"a":2},"meta":{"replyTo":"${lastId()}"}}""")
        idle()
        assertEquals(mapOf("a" to 2.0), answered.getCompleted().getOrThrow())

        val refused = request()
        // This error reply carries the native id as its own id and has no meta, and it still
        // settles the request with an ActionError.
        bridge.handleMessage("""{"id":"${lastId()}","type":"error","action":"ask","payload":{"code":"DENIED"}}""")
        idle()
        assertEquals(mapOf("code" to "DENIED"), (refused.getCompleted().exceptionOrNull() as ActionError).payload)

        // With a 500 ms timeout, advancing the clock by 500 ms fails the request with code TIMEOUT
        // and empties pendingRequests.
        val late = request(timeoutMillis = 500)
        val id = lastId()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("TIMEOUT", ((late.getCompleted().exceptionOrNull() as ActionError).payload as Map<*, *>)["code"])
        assertTrue(bridge.pendingRequests.isEmpty())
        // A reply after the timeout is dropped.
        bridge.handleMessage("""{"id":"w-3","type":"response","action":"ask","meta":{"replyTo":"$id"}}""")
    }

    @Test
    fun eventIsSentToThePage() {
        bridge.sendEvent("tick", 5)
        idle()
        // Outgoing messages are delivered by calling window.__ComeAppBridge__._handleMessage in
        // the page.
        assertTrue(lastScript()!!.contains("window.__ComeAppBridge__._handleMessage(message)"))
        assertTrue(lastScript()!!.contains("\"type\":\"event\",\"action\":\"tick\",\"payload\":5"))
    }

    @Test
    fun incomingRequestsAndEventsReachTheirHandlers() {
        val received = mutableListOf<BridgeMessage>()
        // The handler returns the Boolean from add, which is why the response payload below is
        // true.
        bridge.registerHandler("greet") { message, _ -> received.add(message) }
        bridge.handleMessage("""{"id":"w-1","type":"request","action":"greet","payload":"hi"}""")
        bridge.handleMessage("""{"id":"w-2","type":"event","action":"greet","payload":"again"}""")
        // An event with no handler is ignored, whereas a request with no handler gets an
        // INVALID_ACTION error that replies to its id.
        bridge.handleMessage("""{"id":"w-3","type":"event","action":"unknown"}""")
        idle()
        assertEquals(listOf("hi", "again"), received.map { it.payload })
        // Only the request is answered, with the handler's result.
        assertTrue(lastScript()!!.contains("\"type\":\"response\",\"action\":\"greet\",\"payload\":true,\"meta\":{\"replyTo\":\"w-1\"}"))

        bridge.handleMessage("""{"id":"w-4","type":"request","action":"unknown"}""")
        idle()
        assertTrue(lastScript()!!.contains("\"type\":\"error\",\"action\":\"unknown\""))
        assertTrue(lastScript()!!.contains("\"code\":\"INVALID_ACTION\""))
        assertTrue(lastScript()!!.contains("\"meta\":{\"replyTo\":\"w-4\"}"))
    }

    @Test
    fun malformedJsonIsDropped() {
        bridge.registerHandler("greet") { _, _ -> error("not reached") }
        // Truncated JSON, blank text and a literal null are all dropped before any script runs, so
        // nothing is ever evaluated.
        bridge.handleMessage("{\"type\":\"request\",\"action\":\"greet\"")
        bridge.handleMessage(" ")
        bridge.handleMessage("null")
        idle()
        assertNull(lastScript())
    }
}
