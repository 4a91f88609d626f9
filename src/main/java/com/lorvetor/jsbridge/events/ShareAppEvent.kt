/*
 * Shares a URL as plain text, aiming at one app when its package can be found. The intent is built
 * first, then the package manager lists the activities that accept it. The first activity whose
 * package matches the requested prefix becomes the intent's target. The host's result callback
 * receives code 1005 with a short tag before the activity is started.
 */
package com.lorvetor.jsbridge.events

import android.content.Intent
import android.util.Log
import androidx.annotation.Keep
import app.jsbridge.GsonHelper
import app.jsbridge.BaseEventHandler
import app.jsbridge.JsContext
import com.lorvetor.jsbridge.JsKit
import com.google.gson.annotations.SerializedName

class ShareAppEvent(jsContext: JsContext) : BaseEventHandler(jsContext) {
    @Keep
    data class Data(
        @SerializedName("package_name")
        val packageName: String,
        @SerializedName("share_url")
        val shareUrl: String
    )

    override fun handleEvent(name: String, data: String, callbackId: Int) {
        val dataBean = GsonHelper.INSTANCE.fromJson(data, Data::class.java)
        if (dataBean == null) {
            Log.e("JsBridge", "share json to bean parse error", null)
            return
        }

        with(dataBean) {
            val shareUrl = shareUrl
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl)

            // Needs a live activity; without one, nothing is shared.
            val pm = jsContext.activityRef?.get()?.packageManager ?: return
            val resInfoList = pm.queryIntentActivities(intent, 0)

            with(resInfoList.iterator()) {    //look for and set package name
                while (hasNext()) {
                    val resInfo = next()
                    val packageName = resInfo.activityInfo.packageName
                    // Only the found package name is lowercased; the requested prefix is used as
                    // given. For example, "com.example.app" matches the prefix "com.example". With
                    // no match, setPackage is never called and the system picks the handler.
                    if (packageName.lowercase(java.util.Locale.US).startsWith(dataBean.packageName)) {
                        intent.setPackage(resInfo.activityInfo.packageName)
                        // The first match wins, in the order the package manager returned.
                        break
                    }
                }
            }

            val log = "shareUrl = $shareUrl"
            JsKit.bridgeConfig?.let {
                if (it.isDebug()) Log.d("JsBridge", log)
            }
            jsContext.activityRef?.get()?.let { activity ->
                if (!activity.isFinishing) {
                    jsContext.resultCallback?.let {
                        var tag = dataBean.packageName
                        // A name containing either of two markers maps to a two-letter tag; any
                        // other name is passed through whole.
                        tag = if (tag.contains("facebook")) {
                            "fb"
                        } else if (tag.contains("whatsapp"))
                            "wa"
                        else tag
                        it.invoke(1005, tag)
                    }
                }
                // This call is not gated by isFinishing; only the host callback is.
                activity.startActivity(intent)
            }
        }
    }
}
