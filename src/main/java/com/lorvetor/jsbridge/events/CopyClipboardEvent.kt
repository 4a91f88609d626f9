/*
 * Copies text sent by the script to the system clipboard, tells the script whether that worked,
 * then passes the copied text to the host's result callback. copyStatus starts false and becomes
 * true only once a clipboard service is found and the clip is set. The reply is therefore false
 * when there is no activity or no service.
 */
package com.lorvetor.jsbridge.events

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import app.jsbridge.GsonHelper
import app.jsbridge.JsBridgeCallback
import app.jsbridge.JsContext
import com.lorvetor.jsbridge.JsKit

class CopyClipboardEvent(jsContext: JsContext) : JsBridgeCallback<CopyClipboardEvent.CallbackData>(jsContext) {

    @Keep
    data class Data(val copyStr: String)

    @Keep
    data class CallbackData(val result: Boolean)

    override fun dispatch(name: String, data: String, callBackId: Int) {
        val dataBean = GsonHelper.INSTANCE.fromJson(data, Data::class.java)
        if (dataBean == null) {
            Log.e("JsBridge", "copy json to bean parse error", null)
            return
        }
        JsKit.bridgeConfig?.let {
            if (it.isDebug()) Log.d("JsBridge", "CopyClipboard execute")
        }
        var copyStatus = false
        jsContext.activityRef?.get()?.let {
            if (it.isFinishing) {
                Log.w("JsBridge", "activity finishing")
                // This return skips both the reply to the script and the host callback.
                return
            }
            val cm = ContextCompat.getSystemService(it, ClipboardManager::class.java)
            val clip: ClipData = ClipData.newPlainText("label", dataBean.copyStr)
            cm?.let {
                cm.setPrimaryClip(clip)
                copyStatus = true
            }
        }
        /**
         * This reply is still sent when no activity was available, carrying false.
         */
        callbackToJs("copyClipboardResponse", CallbackData(copyStatus), callBackId)
        jsContext.activityRef?.get()?.let {
            if(!it.isFinishing) {
                // The host receives code 1006 with the raw copied string, but only while the
                // activity is present and not finishing.
                jsContext.resultCallback?.invoke(1006, dataBean.copyStr)
            }
        }
    }
}
