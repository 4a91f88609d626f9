package com.lorvetor.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.view.JSWebView;
import com.lorvetor.jsbridge.view.JSWebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens pages the way a host app does and records what comes back. */
final class SdkHarness {
    final List<String> results = new ArrayList<>();
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** JsKit.init with the backend (or none) for every share host and resource url. */
    static void init(String backendUrl) {
        JsRemoteConfig.Builder remote = new JsRemoteConfig.Builder();
        if (backendUrl != null) {
            remote.setShareHost(backendUrl);
            remote.setShareConfigHost(backendUrl);
            remote.setResFetchUrl(backendUrl + "/resinfo.json");
        }
        JsKit.INSTANCE.init(new JsBridgeConfig.Builder(RuntimeEnvironment.getApplication(), true).build(), remote.build());
    }

    JsKit.Builder builder(String url) {
        return new JsKit.Builder(host, url).setJsBridgeName("JsBridge").setCallBackListener((code, msg) -> {
            results.add(code + " " + msg);
            return Unit.INSTANCE;
        });
    }

    /** Starts the JSWebViewActivity that the host asked for, as Android would. */
    ActivityController<JSWebViewActivity> openedPage() {
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(JSWebViewActivity.class, started).setup();
    }

    static JSWebView webView(Activity page) {
        return page.findViewById(R.id.webView);
    }

    /** The page calling callAppFunc, then the main thread running what was posted. */
    static void pageCalls(JSWebView view, String name, String data, int eventId) {
        view.jsContext.handler.callAppFunc(name, data, eventId);
        idle();
    }

    static String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for work on background threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
