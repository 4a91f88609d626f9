/*
 * Loads the scene config previously written to the scene_config cache file and publishes it as
 * ShareConfigFetcher.cachedSceneConfig. The body runs without suspending: in debug mode it logs
 * the read, then reads the whole file as UTF-8, parses it with GsonHelper and assigns the result.
 * A missing file or an IOException leaves the value null, which replaces any config held before.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

@DebugMetadata(c = "com.lorvetor.jsbridge.sharepopup.ShareConfigFetcher$fetchSceneConfig$1", f = "ShareConfigFetcher.kt", l = {}, m = "invokeSuspend")
public final class ReadCacheInfoCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public ReadCacheInfoCoroutine(Continuation<? super ReadCacheInfoCoroutine> continuation) {
        super(2, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // p1 is ignored; a new instance runs the body immediately on the calling thread.
        return new ReadCacheInfoCoroutine((Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ReadCacheInfoCoroutine((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        ShareConfigFetcher shareConfigFetcher = ShareConfigFetcher.INSTANCE;
        boolean shouldLog = false;
        JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
        if ((bridgeConfig != null && bridgeConfig.isDebug())) {
            shouldLog = true;
        }
        if (shouldLog) {
            android.util.Log.v("JsBridge", "ShareConfigFetcher readCacheInfo");
        }
        SceneConfigInfo sceneConfigInfo = null;
        try {
            File cacheDir = shareConfigFetcher.getCacheDir();
            File configFile = new File(cacheDir, "scene_config");
            if (configFile.exists()) {
                FileInputStream inputStream = new FileInputStream(configFile);
                Charset charset = Charsets.UTF_8;
                InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
                // The 8192-character buffer only affects read chunking, because readText consumes
                // the stream to end of file.
                BufferedReader bufferedReader = new BufferedReader(streamReader, 8192);
                String text;
                try {
                    text = TextStreamsKt.readText(bufferedReader);
                } catch (Throwable e) {
                    // Close the reader before passing the failure on.
                    CloseableKt.closeFinally(bufferedReader, e);
                    throw e;
                }
                CloseableKt.closeFinally(bufferedReader, null);
                bufferedReader.close();
                sceneConfigInfo = GsonHelper.INSTANCE.fromJson(text, SceneConfigInfo.class);
            }
        } catch (IOException e) {
            // Any IOException, including a file that disappears between the exists check and the
            // open, is logged with its stack trace and leaves sceneConfigInfo null.
            android.util.Log.e("JsBridge", "read cache info error", e);
        }
        // Assigned after the try whatever happened in it, so an absent file clears the in-memory
        // config instead of keeping the old value.
        ShareConfigFetcher.cachedSceneConfig = sceneConfigInfo;
        return Unit.INSTANCE;
    }
}
