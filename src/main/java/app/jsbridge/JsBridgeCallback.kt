package app.jsbridge

abstract class JsBridgeCallback<T>(jsContext: JsContext) : BaseEventHandler(jsContext) {
    override fun handleEvent(name: String, data: String, eventId: Int) {
        this.dispatch(name, data, eventId)
    }

    abstract fun dispatch(action: String, json: String, eventId: Int)

    fun callbackToJs(responseName: String, any: T, eventId: Int) {
        DebugLogger.logInfo("JsBridge", "onAppFuncCallback name=$responseName  eventId=$eventId")
        val param: Map<String, Any> = mapOf(
            "name" to responseName,
            "data" to (any as Any),
            "eventId" to eventId
        )
        DebugLogger.logDebug("JsBridge", "map=$responseName")
        val jsonStr = GsonHelper.toJson(param)
        DebugLogger.logDebug("JsBridge", jsonStr)
        DebugLogger.logInfo(
            "JsBridge",
            "onAppFuncCallback jsonStr=$jsonStr"
        )
        val js = "javascript:onAppFunctionCallback('" + jsonStr + "')"
        jsContext.handler?.callJs(js)
    }
}
