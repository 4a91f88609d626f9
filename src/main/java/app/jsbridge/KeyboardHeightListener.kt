/*
 * Watches every global layout of the activity's first content child and, when the visible window
 * height changes, resizes that child to the visible height and reports whether the soft keyboard
 * is shown. The listener is registered in init and is never removed, and the child's layout params
 * must be FrameLayout params.
 */
package app.jsbridge

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * 软键盘弹出监听
 */
class KeyboardHeightListener(
    activity: Activity,
    private val callback: KeyboardCallback?
) {
    private val contentView: View
    private var lastHeight = 0
    private val layoutParams: FrameLayout.LayoutParams

    private fun onLayoutChanged() {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)

        //屏幕高度变化了才布局
        val visibleHeight = r.bottom - r.top
        // lastHeight starts at 0, so the first layout pass always runs this branch.
        if (visibleHeight != lastHeight) {
            val rootViewHeight = contentView.rootView.height
            val hiddenHeight = rootViewHeight - visibleHeight
            //软键盘显示
            if (hiddenHeight > rootViewHeight / 4) {
                layoutParams.height = rootViewHeight - hiddenHeight
                callback?.onKeyboardToggled(true)
            } else {
                layoutParams.height = rootViewHeight
                callback?.onKeyboardToggled(false)
            }
            contentView.requestLayout()
            lastHeight = visibleHeight
        }
    }

    init {
        contentView = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        contentView.viewTreeObserver.addOnGlobalLayoutListener { onLayoutChanged() }
        layoutParams = contentView.layoutParams as FrameLayout.LayoutParams
    }

    interface KeyboardCallback {
        fun onKeyboardToggled(state: Boolean)
    }
}
