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

import app.jsbridge.ShareConfigFetcher;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jsbridge.backend.JsBridgeBackend;

import kotlin.Unit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens pages the way a host app does and records what comes back. */
final class SdkHarness {
    final List<String> results = new ArrayList<>();
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * One bridge config for the whole run: the SDK keeps the files directories of the first one it
     * sees for the life of the process, as an app does.
     */
    private static JsBridgeConfig config;

    /** JsKit.init with the backend (or none) for every share host and resource url. */
    static void init(String backendUrl) {
        if (config == null) {
            config = new JsBridgeConfig.Builder(RuntimeEnvironment.getApplication(), true).build();
        }
        JsRemoteConfig.Builder remote = new JsRemoteConfig.Builder();
        remote.setAesKey(JsBridgeBackend.AES_KEY);
        if (backendUrl != null) {
            remote.setShareHost(backendUrl);
            remote.setShareConfigHost(backendUrl);
            remote.setResFetchUrl(backendUrl + "/resinfo.json");
        }
        JsKit.INSTANCE.init(config, remote.build());
        ShareConfigFetcher.cachedSceneConfig = null;
        JsKit.INSTANCE.setResInfo$jsbridge_app(null);
        for (String dir : new String[]{"sh_config", "sh_web_res", "sh_web_index"}) {
            File[] files = filesDir(dir).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
            filesDir(dir).mkdirs();
        }
    }

    /** A folder of the SDK's under the app's files directory, emptied by init. */
    static File filesDir(String name) {
        return new File(config.getApplication().getFilesDir(), name);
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
