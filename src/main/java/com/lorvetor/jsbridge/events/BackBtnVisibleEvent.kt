/*
 * Handles a script event that shows or hides the activity's back button and pins it to the start
 * or end of its parent. The JSON payload is read into Data, and the debug log is gated by
 * JsKit.bridgeConfig. Every view change happens only while the referenced activity is present and
 * not finishing. handleEvent sends no reply to the script.
 */
package com.lorvetor.jsbridge.events

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.Keep
import app.jsbridge.BaseEventHandler
import app.jsbridge.GsonHelper
import app.jsbridge.JsContext
import com.lorvetor.jsbridge.JsKit
import com.lorvetor.jsbridge.R

class BackBtnVisibleEvent(jsContext: JsContext) : BaseEventHandler(jsContext) {

    @Keep
    data class Data(val visible: Boolean, val gravity: Int)

    override fun handleEvent(name: String, data: String, callbackId: Int) {
        /**
         * A null result stops the handler before any view is touched.
         */
        val dataBean = GsonHelper.INSTANCE.fromJson(data, Data::class.java)
        if (dataBean == null) {
            Log.e("JsBridge", "btn visible json to bean parse error", null)
            return
        }
        JsKit.bridgeConfig?.let {
            if (it.isDebug()) Log.d("JsBridge", "setBackBtnVisible execute")
        }
        /**
         * When the referenced activity is gone, the event is dropped with no log.
         */
        jsContext.activityRef?.get()?.let { activity ->
            if (activity.isFinishing) {
                Log.w("JsBridge", "activity finishing")
                // Because let is inline, this return leaves handleEvent itself, not just the
                // lambda.
                return
            }
            // GONE, unlike INVISIBLE, also frees the button's space in the layout.
            if (dataBean.visible) {
                (activity.findViewById<ImageView>(R.id.backBtn))?.visibility = View.VISIBLE
            } else {
                (activity.findViewById<ImageView>(R.id.backBtn))?.visibility = View.GONE
            }
            val params: RelativeLayout.LayoutParams
            // A layout without the back button, as under an overlay, leaves the call with no change.
            val view: View?
            if (dataBean.gravity == 1) {
                params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                // A scaleX of -1 mirrors the icon on the end side. The start branch sets it back
                // to 1, so switching sides later undoes the mirror.
                activity.findViewById<ImageView>(R.id.backBtn)?.scaleX = -1f
                // LayoutParams margins are raw pixels, so this 16 and the end margin of 32 are not
                // scaled by screen density.
                params.topMargin = 16
                params.marginEnd = 32
                view = activity.findViewById<View>(R.id.backBtn)
            } else {
                params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
                params.marginStart = 16
                params.topMargin = 16
                activity.findViewById<ImageView>(R.id.backBtn)?.scaleX = 1f
                view = activity.findViewById<View>(R.id.backBtn)
            }
            // Assigning fresh params replaces every rule and margin the view had before, so only
            // the alignment and margins set above remain.
            view?.layoutParams = params
        }
    }
}
