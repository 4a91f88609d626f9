/*
 * Shrinks the activity's first content child to the visible window width whenever that width
 * changes on a global layout, and otherwise restores the full root width; it reports nothing back.
 */
package app.jsbridge

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * 根据窗口可见区域宽度调整内容视图宽度
 */
class KeyboardWidthFixer(activity: Activity) {
    private val contentView: View
    private var lastWidth = 0
    private val layoutParams: FrameLayout.LayoutParams

    private fun onLayoutChanged() {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)

        //屏幕宽度变化了才布局
        val width = r.right - r.left
        if (width != lastWidth) {
            val rootViewWidth = contentView.rootView.width
            val hiddenWidth = rootViewWidth - width
            //软键盘显示，隐藏部分超过20像素
            if (hiddenWidth > 20) {
                layoutParams.width = rootViewWidth - hiddenWidth
            } else {
                layoutParams.width = rootViewWidth
            }
            contentView.requestLayout()
            lastWidth = width
        }
    }

    init {
        contentView = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        contentView.viewTreeObserver.addOnGlobalLayoutListener { onLayoutChanged() }
        layoutParams = contentView.layoutParams as FrameLayout.LayoutParams
    }
}
