package app.bridge

/**
 * Thrown by WebBridge.request, holding the payload of the web's error reply or of the timeout.
 */
class ActionError(val payload: Any?) : Exception(payload.toString())
