/*
 * Routes named events from the page to a subclass's dispatch, and sends typed replies back by
 * serializing name, data and event id to JSON and calling the page's onAppFunctionCallback through
 * the context's handler.
 */
package app.jsbridge

abstract class JsBridgeCallback<T>(jsContext: JsContext) : BaseEventHandler(jsContext) {
    override fun handleEvent(name: String, data: String, eventId: Int) {
        this.dispatch(name, data, eventId)
    }

    abstract fun dispatch(action: String, json: String, eventId: Int)

    fun callbackToJs(responseName: String, data: T, eventId: Int) {
        DebugLogger.INSTANCE.logInfo("JsBridge", "onAppFuncCallback name=$responseName  eventId=$eventId")
        // The eventId goes back unchanged so the page can match the reply to its request; data
        // must not be null, because the cast to Any throws on null.
        val param: Map<String, Any> = mapOf(
            "name" to responseName,
            "data" to (data as Any),
            "eventId" to eventId
        )
        DebugLogger.INSTANCE.logDebug("JsBridge", "map=$responseName")
        val jsonStr = GsonHelper.INSTANCE.toJson(param)
        DebugLogger.INSTANCE.logDebug("JsBridge", jsonStr)
        DebugLogger.INSTANCE.logInfo(
            "JsBridge",
            "onAppFuncCallback jsonStr=$jsonStr"
        )
        // Backslashes are doubled so the single-quoted literal hands the page the JSON text as
        // written; Gson already writes an apostrophe as \u0027.
        val js = "javascript:onAppFunctionCallback('" + jsonStr.replace("\\", "\\\\") + "')"
        // Nothing is sent when the context has no handler.
        jsContext.handler?.callJs(js)
    }
}
