/*
 * Activity that shows a JSWebView for the JsContext held by JsBridgeActivity. onCreate finishes at
 * once when that context is missing. Otherwise it picks a full-screen or default theme, inflates
 * the layout, installs the keyboard helpers, applies the requested orientation, attaches the
 * context to the web view and wires the back button. A loading overlay covers the page until
 * onPageFinished hides it on the UI thread.
 */
package com.lorvetor.jsbridge.view;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.model.JsConfig;


import app.jsbridge.JsBridgeActivity;
import app.jsbridge.KeyboardHeightListener;
import app.jsbridge.KeyboardWidthFixer;

import com.lorvetor.jsbridge.R;

public final class JSWebViewActivity extends JsBridgeActivity {

    public FrameLayout loadingOverlay;

    @Override
    public void onPageFinished(WebView view, String webUrl) {
        super.onPageFinished(view, webUrl);
        // 在主线程中隐藏加载覆盖层
        runOnUiThread(() -> hideLoadingOverlay(this));
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (jsContext == null) {
            finish();
        } else {
            JsConfig jsConfig = this.jsContext.jsConfig;

            // 使用 activity_jsbridge 作为主要内容视图
            setTheme((this.immersive = jsConfig.isFullScreen()) ? R.style.FullScreenTheme : R.style.DefaultTheme);
            // The theme set just above has to come before this call for the inflated layout to use
            // it; the immersive flag stored there is read again by the keyboard callback.
            setContentView(R.layout.activity_jsbridge);

            KeyboardHeightListener.KeyboardCallback keyboardCallback = new KeyboardHeightListener.KeyboardCallback() {
                @Override
                public void onKeyboardToggled(boolean isOpen) {
                    String message = "onKeyboardVisibilityChange, " + isOpen;

                    JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
                    boolean isDebug = bridgeConfig != null && bridgeConfig.isDebug();
                    if (isDebug) {
                        Log.d("JsBridge", message);
                    }
                    // 键盘收起时恢复沉浸模式
                    if (!isOpen && immersive) {
                        enableImmersiveMode();
                    }
                }
            };
            // The keyboard listener and width fixer are created only for their effect on this
            // activity; their instances are not kept.
            new KeyboardHeightListener(this, keyboardCallback);
            new KeyboardWidthFixer(this);

            this.setRequestedOrientation(jsConfig.getRequestedOrientation());

            // 从 activity_jsbridge 中获取 WebView
            JSWebView view = findViewById(R.id.webView);
            this.webView = view;
            // If the layout has no webView, the context attach and back button wiring are skipped,
            // but the overlay is still looked up.
            if (view != null) {
                view.attachJsContext(this.jsContext);

                // 设置返回按钮点击监听
                ImageView backButton = findViewById(R.id.backBtn);

                backButton.setOnClickListener(v -> {
                    onBackClick(view, this , v);
                });
            }
            loadingOverlay = findViewById(R.id.loadingOverlay);
        }
    }


    /**
     * Tolerates a null loadingOverlay, so a missing overlay view is simply left alone.
     */
    public static final void hideLoadingOverlay( JSWebViewActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        FrameLayout overlay = activity.loadingOverlay;
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public static final void onBackClick( JSWebView webView,  JSWebViewActivity activity,  View clickedView) {
        Intrinsics.checkNotNullParameter(webView, "$it");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Back first walks the web history and closes the activity only when there is no page to
        // return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }

    }

}
