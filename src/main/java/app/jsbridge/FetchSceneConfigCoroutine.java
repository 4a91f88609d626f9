/*
 * Fetches the scene config for this app's package from the remote share config host and parses it
 * into SceneConfigInfo. If the result can be saved to the scene_config cache file, it is published
 * as ShareConfigFetcher.cachedSceneConfig and the callback runs; a failed save deletes the cache
 * file instead. The body never suspends, and any Exception is caught and logged, so the caller
 * sees a failure only as a callback that never runs.
 */
package app.jsbridge;

import android.app.Application;

import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import com.google.gson.JsonParseException;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(c = "com.lorvetor.jsbridge.sharepopup.ShareConfigFetcher$fetchSceneConfig$2$1", f = "ShareConfigFetcher.kt", l = {}, m = "invokeSuspend")
public final class FetchSceneConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // Runs only after a new config has been saved and published. It may be null, and no failure
    // path invokes it.
    public final Function0<Unit> callback;
    public final JsRemoteConfig remoteConfig;

    public FetchSceneConfigCoroutine(
        JsRemoteConfig remoteConfig,
        Function0<Unit> callback,
        Continuation<? super FetchSceneConfigCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.remoteConfig = remoteConfig;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return new FetchSceneConfigCoroutine(remoteConfig, callback, (Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new FetchSceneConfigCoroutine(remoteConfig, callback, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);

        try {
            JsBridgeConfig bridgeConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
            Application application = bridgeConfig != null ? bridgeConfig.getApplication() : null;
            String pkgName = application != null ? application.getPackageName() : null;

            // Without a config or application, pkgName is null and the query becomes pkg=null. For
            // example, host H and package p give H/update/get_scene_config?pkg=p.
            String url = remoteConfig.getShareConfigHost() + "/update/get_scene_config?pkg=" + pkgName;
            String msg = Intrinsics.stringPlus("config fetch url: ", url);
            boolean shouldLog = false;
            JsBridgeConfig cfg = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
            if ((cfg != null && cfg.isDebug())) {
                shouldLog = true;
            }
            if (shouldLog) {
                android.util.Log.d("JsBridge", msg);
            }

            String result = HttpClient.request(HttpClient.INSTANCE, url, null, null, true, 6).value;
            String resultMsg = Intrinsics.stringPlus("config fetch result: ", result);

            shouldLog = false;
            JsBridgeConfig resultCfg = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
            if ((resultCfg != null && resultCfg.isDebug())) {
                shouldLog = true;
            }
            if (shouldLog) {
                android.util.Log.d("JsBridge", resultMsg);
            }

            // String.valueOf turns a null result into the text "null" instead of throwing here.
            String json = String.valueOf(result);
            SceneConfigInfo sceneConfigInfo;
            try {
                sceneConfigInfo = GsonHelper.SceneConfigInfoDeserializer.gson.fromJson(json, SceneConfigInfo.class);
            } catch (JsonParseException e) {
                String parseError = Intrinsics.stringPlus("gson toBean parse error:", e);
                android.util.Log.e("JsBridge", parseError, null);
                sceneConfigInfo = null;
            }

            if (sceneConfigInfo != null) {
                // The in-memory config is replaced only after the file write succeeds, so the copy
                // in memory and the copy on disk stay in step.
                if (ShareConfigFetcher.writeCacheInfo(ShareConfigFetcher.INSTANCE, sceneConfigInfo)) {
                    ShareConfigFetcher.cachedSceneConfig = sceneConfigInfo;
                    if (callback != null) {
                        callback.invoke();
                    }
                } else {
                    String warn = "something error unexpected: delete all cache";

                    shouldLog = false;
                    JsBridgeConfig warnCfg = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
                    if ((warnCfg != null && warnCfg.isDebug())) {
                        shouldLog = true;
                    }
                    if (shouldLog) {
                        android.util.Log.v("JsBridge", warn);
                    }
                    // Deleting the file means a later cache read finds nothing and sets
                    // cachedSceneConfig to null, instead of loading older content.
                    File cacheDir = ShareConfigFetcher.INSTANCE.getCacheDir();
                    File target = new File(cacheDir, "scene_config");
                    target.delete();
                }
            }

            // Logs whatever value is current, which is the previous one when parsing failed or the
            // save did not succeed.
            String info = Intrinsics.stringPlus("sceneConfigInfo: ", ShareConfigFetcher.cachedSceneConfig);

            shouldLog = false;
            JsBridgeConfig debugCfg = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
            if ((debugCfg != null && debugCfg.isDebug())) {
                shouldLog = true;
            }
            if (shouldLog) {
                android.util.Log.d("JsBridge", info);
            }

        } catch (Exception e) {
            String error = Intrinsics.stringPlus("fetchSceneConfig error: ", e.getMessage());
            android.util.Log.e("JsBridge", error, null);
        }

        return Unit.INSTANCE;
    }
}
