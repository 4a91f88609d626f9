/*
 * Keeps the share scene config in two places: in memory as cachedSceneConfig, and on disk in the
 * scene_config file inside the lazily created sh_config directory. fetchSceneConfig starts a
 * background read of that file and, when a remote config exists, a background download that
 * refreshes both copies. writeCacheInfo serializes a config into the file.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public final class ShareConfigFetcher {

    public static final ShareConfigFetcher INSTANCE = new ShareConfigFetcher();

    public static final Lazy cacheDirLazy = LazyKt.lazy(CacheDirInitializer.INSTANCE);
    /**
     * Volatile because the IO coroutines write this field while other threads read it.
     */
    public volatile static SceneConfigInfo cachedSceneConfig = null;

    private ShareConfigFetcher() {}

    /**
     * Returns false instead of throwing on any Exception, such as a missing directory or a
     * serialization error. The fetch coroutine uses that result to decide whether to publish the
     * new config or delete the file.
     */
    public static final boolean writeCacheInfo(ShareConfigFetcher self, SceneConfigInfo sceneConfigInfo) {
        com.lorvetor.jsbridge.JsKit jsKit = com.lorvetor.jsbridge.JsKit.INSTANCE;
        boolean shouldLog = false;
        JsBridgeConfig bridgeConfig = jsKit.getBridgeConfig();
        if ((bridgeConfig != null && bridgeConfig.isDebug())) {
            shouldLog = true;
        }
        if (shouldLog) {
            android.util.Log.d("JsBridge", "ShareConfigFetcher writeCacheInfo");
        }
        try {
            String json = app.jsbridge.GsonHelper.INSTANCE.toJson(sceneConfigInfo);
            File cacheDir = self.getCacheDir();
            File configFile = new File(cacheDir, "scene_config");
            // writeText replaces the whole file and encodes the JSON as UTF-8, the charset the
            // reader expects.
            FilesKt.writeText(configFile, json, Charsets.UTF_8);
            return true;
        } catch (Exception e) {
            android.util.Log.e("JsBridge", "write cache info error", e);
            return false;
        }
    }

    public final File getCacheDir() {
        return (File) cacheDirLazy.getValue();
    }

    public final void fetchSceneConfig(Function0<Unit> callback) {
        com.lorvetor.jsbridge.JsKit jsKit = com.lorvetor.jsbridge.JsKit.INSTANCE;
        boolean shouldLog = false;
        JsBridgeConfig bridgeConfig = jsKit.getBridgeConfig();
        if ((bridgeConfig != null && bridgeConfig.isDebug())) {
            shouldLog = true;
        }
        if (shouldLog) {
            android.util.Log.d("JsBridge", "fetch scene config");
        }

        // Both jobs run on the IO dispatcher in GlobalScope, so they are not tied to the caller's
        // lifetime, and this method returns without waiting for them.
        CoroutineScope scope = GlobalScope.INSTANCE;
        BuildersKt.launch(
            scope,
            Dispatchers.getIO(),
            CoroutineStart.DEFAULT,
            new ReadCacheInfoCoroutine(null));

        // The cache read is launched before this check, so a missing remote config still restores
        // the cached copy; only the download and the callback are skipped.
        JsRemoteConfig remote = jsKit.getRemoteConfig();
        if (remote == null) {
            android.util.Log.e("JsBridge", "jsBridgeConfig is null", null);
            return;
        }
        BuildersKt.launch(
            scope,
            Dispatchers.getIO(),
            CoroutineStart.DEFAULT,
            new FetchSceneConfigCoroutine(remote, callback, null));
    }
}
