package com.openvision.come.model

/**
 * One message between native and web, written and parsed by Gson. payload is any JSON value.
 */
data class BridgeMessage(
    val id: String,
    val type: String,
    val action: String,
    val payload: Any? = null,
    val meta: BridgeMeta? = null
)

data class BridgeMeta(
    val timestamp: Long? = null,
    val source: String? = null,
    val replyTo: String? = null
)

/**
 * The codes that go into an error payload.
 */
enum class BridgeCode(val code: String) {
    TIMEOUT("TIMEOUT"),
    INVALID_ACTION("INVALID_ACTION")
}
