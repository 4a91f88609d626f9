/*
 * WebView that hosts bridged web pages. Construction enables JavaScript, DOM storage and file
 * access, installs an OfflineResourceClient, and sets a lazily created FileChooserChromeClient.
 * attachJsContext then wires in a JsContext. It shares the context with the chrome client,
 * disables scrolling for translucent pages, exposes a JsCallManager under the configured bridge
 * name with its event handlers, and loads the configured URL with its headers. The hosting
 * activity forwards file-chooser results to handleActivityResult, which answers the chrome
 * client's pending callback and clears its state.
 */
package com.lorvetor.jsbridge.view;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.events.BackBtnVisibleEvent;
import com.lorvetor.jsbridge.events.CopyClipboardEvent;
import com.lorvetor.jsbridge.events.QueryAppInstallEvent;
import com.lorvetor.jsbridge.events.RequestPermissionEvent;
import com.lorvetor.jsbridge.events.ShareAppEvent;
import com.lorvetor.jsbridge.model.JsConfig;

import java.util.Map;

import app.jsbridge.ClosePageHandler;
import app.jsbridge.FileChooserChromeClient;
import app.jsbridge.JsCallManager;
import app.jsbridge.JsContext;
import app.jsbridge.OfflineResourceClient;
import app.jsbridge.PublicEventHandler;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class JSWebView extends WebView {

    @Nullable
    public JsContext jsContext;

    /**
     * When false, overScrollBy reports no overscroll and scrollTo pins the view at 0,0;
     * attachJsContext sets it from the page's translucent flag.
     */
    public boolean scrollEnabled;

    /**
     * Filled by JSWebViewChromeClientFactory on the first getValue; after that, every
     * getJsWebChromeClient call returns that same FileChooserChromeClient.
     */
    public final Lazy chromeClientLazy;

    private final FileChooserChromeClient getJsWebChromeClient() {
        return (FileChooserChromeClient) this.chromeClientLazy.getValue();

    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebSettings() {
        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);

        this.setWebViewClient(new OfflineResourceClient());

        final FileChooserChromeClient jsWebChromeClient = this.getJsWebChromeClient();
        this.setWebChromeClient(jsWebChromeClient);
    }

    public JSWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.scrollEnabled = true;
        // The lazy must be assigned before initWebSettings runs, because that method reads the
        // chrome client through it.
        this.chromeClientLazy = LazyKt.lazy(JSWebViewChromeClientFactory.INSTANCE);
        this.initWebSettings();
    }

    public JSWebView(Context context, AttributeSet attrs, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask marks attrs as omitted, so null is passed in its place: mask 2 gives
        // (context, null), while mask 0 keeps attrs.
        this(context, (mask & 2) != 0 ? null : attrs);
    }

    /**
     * Only Activity.RESULT_OK delivers a file. Any other code answers the chooser with null, which
     * WebView treats as cancelled.
     */
    public final void handleActivityResult(int resultCode,  Intent data) {
        FileChooserChromeClient chromeClient = this.getJsWebChromeClient();
        ValueCallback<Uri[]> callback = chromeClient.filePathCallback;
        ValueCallback<Uri[]> resultCallback;
        // A result that arrives with no pending chooser callback is only logged, but
        // pendingImageUri is still cleared at the end.
        if (callback != null) {
            if (Activity.RESULT_OK == resultCode) {
                // The media scan runs for every successful result, before the delivered URI is
                // chosen.
                chromeClient.scanMediaFile();
                // With a successful result but no Intent, the chrome client's pendingImageUri is
                // delivered instead; checkNotNull throws if that URI is null.
                if (data == null) {
                    resultCallback = chromeClient.filePathCallback;
                    if (resultCallback != null) {
                        Uri pendingUri = chromeClient.pendingImageUri;
                        Intrinsics.checkNotNull(pendingUri);
                        Uri[] uris = new Uri[]{pendingUri};
                        resultCallback.onReceiveValue(uris);
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Uri[] uris = new Uri[]{uri};
                        resultCallback = chromeClient.filePathCallback;
                        if (resultCallback != null) {
                            resultCallback.onReceiveValue(uris);
                        }
                    } else {
                        resultCallback = chromeClient.filePathCallback;
                        if (resultCallback != null) {
                            resultCallback.onReceiveValue(null);
                        }
                    }
                }
            } else {
                callback.onReceiveValue(null);
            }

            // Clearing the callback after it is answered means each chooser request gets one
            // answer, and a later result only logs.
            chromeClient.filePathCallback = null;
        } else {
            Log.e("JsBridge", "onActivityResult error", null);
        }

        chromeClient.pendingImageUri = null;
    }

    public final void attachJsContext( JsContext jsContext) {
        Intrinsics.checkNotNullParameter(jsContext, "jsContext");
        this.jsContext = jsContext;
        final FileChooserChromeClient chromeClient = this.getJsWebChromeClient();
        chromeClient.jsContext = jsContext;
        JsConfig config = jsContext.jsConfig;
        // Translucent pages lose scrolling: isTranslucent true gives scrollEnabled false.
        this.scrollEnabled = !config.isTranslucent();
        final Map headers = config.getJsHeaderMap();
        String message = Intrinsics.stringPlus("map=", headers);
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        boolean isDebug = bridgeConfig != null && bridgeConfig.isDebug();
        if (isDebug) {
            Log.i("JsBridge", message);
        }

        String bridgeName = config.getBridgeName();
        // Without a bridge name, no JavaScript interface or handlers are created, but the page is
        // still loaded below.
        if (bridgeName != null) {
            JsCallManager callManager = new JsCallManager(this);
            jsContext.handler = callManager;
            this.addJavascriptInterface(callManager, bridgeName);
            JsCallManager handler = jsContext.handler;
            // The seven event names are registered on the manager read back from
            // jsContext.handler, and each handler is built with the same context.
            if (handler != null) {
                handler.registerEvent("closePage", new ClosePageHandler(jsContext));
                handler.registerEvent("copyClipboard", new CopyClipboardEvent(jsContext));
                handler.registerEvent("queryAppInstall", new QueryAppInstallEvent(jsContext));
                handler.registerEvent("shareApp", new ShareAppEvent(jsContext));
                handler.registerEvent("backBtnVisibility", new BackBtnVisibleEvent(jsContext));
                handler.registerEvent("requestPermission", new RequestPermissionEvent(jsContext));
                handler.registerEvent("publicEvent", new PublicEventHandler(jsContext));
            }
        }
        // Loading comes last because addJavascriptInterface takes effect on the next page load, so
        // the bridge object exists from the first page.
        this.loadUrl(config.getUrl(), headers);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Returning false reports that no overscroll happened, so pages with scrolling disabled
        // show no overscroll effect.
        return this.scrollEnabled ? super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) : false;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollEnabled) {
            super.scrollTo(x, y);
        } else {
            // A disabled view is not just left where it is: every scroll request moves it back to
            // 0,0.
            super.scrollTo(0, 0);
        }
    }
}
