/*
 * Captures the full BridgeMessage type so Gson can deserialize incoming JSON into it.
 */
package app.bridge

import com.google.gson.reflect.TypeToken
import com.openvision.come.model.BridgeMessage

internal class BridgeMessageType : TypeToken<BridgeMessage>()
