/*
 * Tells the script whether an app is installed. The whole raw payload is used as the package name,
 * with no JSON parsing. The lookup goes through the activity's package manager, and the reply
 * echoes the name together with the result.
 */
package com.lorvetor.jsbridge.events

import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import app.jsbridge.JsBridgeCallback
import app.jsbridge.JsContext
import com.lorvetor.jsbridge.JsKit
import com.google.gson.annotations.SerializedName

class QueryAppInstallEvent(jsContext: JsContext) :
    JsBridgeCallback<QueryAppInstallEvent.CallbackData>(jsContext) {

    @Keep
    data class CallbackData(@SerializedName("package_name") val packageName: String, val installed:Boolean)

    override fun dispatch(name: String, data: String, callbackId: Int) {

        JsKit.bridgeConfig?.let {
            if (it.isDebug()) Log.d("JsBridge", "QueryAppInstallEvent execute")
        }
        var isInstalled = false
        jsContext.activityRef?.get()?.let {
            // With no activity, or a finishing one, no reply is sent at all.
            if (it.isFinishing) return
            val manager: PackageManager = it.packageManager
            try {
                // An unknown package throws NameNotFoundException, so reaching the next line means
                // the package exists. The returned info is not used.
                manager.getApplicationInfo(data, 0)

                JsKit.bridgeConfig?.let { config ->
                    if (config.isDebug()) Log.d(
                        "JsBridge",
                        "the queried $data app installed"
                    )
                }
                isInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("JsBridge", "the queried $data app not installed ")
            }
            // The reply is sent from inside let, so it goes out for both found and missing
            // packages.
            callbackToJs("queryAppInstallResponse", CallbackData(data, isInstalled), callbackId)

        }
    }
}
