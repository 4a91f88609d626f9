/*
 * Serializable page settings: URL, bridge name, header params and display flags; jsHeaderMap packs
 * the header params into one JSON-valued header.
 */
package com.lorvetor.jsbridge.model

import androidx.annotation.Keep
import app.jsbridge.GsonHelper
import java.io.Serializable
import java.util.HashMap

@Keep
data class JsConfig(
        var url: String = "",
        var bridgeName: String? = null,
        var headerParamMap: Map<String, String>? = null,
        var isFullScreen: Boolean = false,
        var requestedOrientation: Int = 4,
        var isTranslucent: Boolean = false
) : Serializable {
    /**
     * Rebuilt on every read, so later edits to headerParamMap show up, and it is never null.
     */
    val jsHeaderMap: Map<String, String>?
        get() = wrapClientParams(headerParamMap)

    companion object {
        private const val serialVersionUID = 1L

        /** Wraps the serialized header params under the X-CLIENT-PARAMS key. */
        fun wrapClientParams(headerParamMap: Map<String, String>?): Map<String, String>? {
            val jsHeaderParamMap: MutableMap<String, String> = HashMap()
            // A null map yields an empty string, so the key is always present.
            val headerParamStr = headerParamMap?.let { GsonHelper.INSTANCE.toJson(it) } ?: ""
            jsHeaderParamMap["X-CLIENT-PARAMS"] = headerParamStr
            return jsHeaderParamMap
        }
    }
}
