/*
 * Requests the runtime permissions the script names, and answers at once when all of them are
 * already held. The callback id is stored in the companion's pendingCallbackId before anything
 * else, so it outlives dispatch while the system dialog is open. The immediate reply also reads
 * the id from there. When a request is made, this class sends no reply.
 */
package com.lorvetor.jsbridge.events

import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.jsbridge.GsonHelper
import app.jsbridge.JsBridgeCallback
import app.jsbridge.JsContext
import com.lorvetor.jsbridge.JsKit

class RequestPermissionEvent(jsContext: JsContext) :
    JsBridgeCallback<RequestPermissionEvent.CallbackData>(jsContext) {
    @Keep
    data class Data(val permissionName: List<String>)

    @Keep
    data class CallbackData(val result: Int)

    companion object {
        /**
         * This field is shared by every instance, so a later dispatch overwrites the id stored by
         * an earlier one. It starts at -1.
         */
        var pendingCallbackId = -1
    }

    override fun dispatch(name: String, data: String, callBackId: Int) {
        pendingCallbackId = callBackId

        val dataBean = GsonHelper.INSTANCE.fromJson(data, Data::class.java)
        if (dataBean == null) {
            Log.e("JsBridge", "permissionName json to bean parse error", null)
            return
        }
        JsKit.bridgeConfig?.let {
            if (it.isDebug()) Log.d("JsBridge", "requestPermission execute")
        }
        jsContext.activityRef?.get()?.let {
            if (it.isFinishing) {
                Log.w("JsBridge", "activity finishing")
                return
            }

            val permissionToCheck = dataBean.permissionName
            jsContext.activityRef?.get()?.let { activity ->
                if (!areAllPermissionsGranted(permissionToCheck)) {
                    // The system answers asynchronously through the activity's permission result,
                    // under request code 1002.
                    ActivityCompat.requestPermissions(
                        activity,
                        permissionToCheck.toTypedArray(),
                        1002
                    )
                } else {
                    // A result of 0 is sent only when every listed permission is already granted.
                    callbackToJs(
                        "requestPermissionResponse",
                        CallbackData(0),
                        pendingCallbackId
                    )
                }
            }
        }
    }

    /**
     * Returns false when there is no activity. An empty list returns true, which leads dispatch to
     * reply with 0 without asking the system.
     */
    fun areAllPermissionsGranted(permissions: List<String>): Boolean {
        if (jsContext.activityRef?.get() == null) return false
        var allGranted = true
        permissions.forEach { permission ->
            val context = jsContext.activityRef?.get()!!
            // The logged number is the raw check result: PERMISSION_GRANTED is 0 and
            // PERMISSION_DENIED is -1.
            Log.e("JsBridge", permission + ContextCompat.checkSelfPermission(context, permission), null)
            // Once any permission fails, allGranted stays false and later grant checks are
            // skipped, although the loop still visits each entry.
            allGranted =
                if (allGranted) ContextCompat.checkSelfPermission(
                    jsContext.activityRef?.get()!!, permission
                ) == PackageManager.PERMISSION_GRANTED
                else false
        }
        return allGranted
    }
}
