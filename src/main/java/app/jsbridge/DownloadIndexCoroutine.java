/*
 * Downloads a page and stores it as a cached HTML file whose path ShareIndexCache.indexFilePath
 * derives from the URL. The body runs in one pass without suspending: it logs the request in debug
 * mode, fetches through HttpClient, then writes the text if it is non-empty. Any Exception is
 * caught and logged, so a failed download never reaches whoever launched it.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(c = "com.lorvetor.jsbridge.sharepopup.ShareIndexCache$downloadIndexAndCache$1", f = "ShareIndexCache.kt", l = {}, m = "invokeSuspend")
public final class DownloadIndexCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    // The URL is both fetched and hashed into the cache file name, so the same URL always maps to
    // the same file.
    public final String url;
    public final java.util.Map<String, String> headers;

    public DownloadIndexCoroutine(String url, java.util.Map<String, String> headers, Continuation<? super DownloadIndexCoroutine> continuation) {
        super(2, (Continuation) continuation);
        this.url = url;
        this.headers = headers;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Builds a fresh instance bound to the given continuation and runs the body at once; p1 is
        // ignored.
        return new DownloadIndexCoroutine(url, headers, (Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DownloadIndexCoroutine(url, headers, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);

        try {
            String msg = "downloadIndexAndCache url: " + url + ", header: " + headers;
            boolean shouldLog = false;
            JsBridgeConfig cfg = JsKit.INSTANCE.getBridgeConfig();
            if ((cfg != null && cfg.isDebug())) {
                shouldLog = true;
            }
            if (shouldLog) {
                android.util.Log.d("JsBridge", msg);
            }

            ShareIndexCache cache = ShareIndexCache.INSTANCE;
            String html = HttpClient.request(HttpClient.INSTANCE, url, headers, null, false, 12).value;

            // A null or empty response returns early, leaving any file already cached for this URL
            // untouched.
            if (html == null) {
                html = "";
            }
            if (android.text.TextUtils.isEmpty(html)) {
                return Unit.INSTANCE;
            }

            String filePath = cache.indexFilePath(url);
            // indexFilePath returns null when there is no application files directory or MD5 is
            // unavailable; in that case nothing is written.
            if (filePath != null) {
                java.io.File target = new java.io.File(filePath);
                java.io.File parent = target.getParentFile();
                if (parent != null) {
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                if (!target.exists()) {
                    target.createNewFile();
                }
                // FileWriter truncates the file, so the new page replaces the old one completely,
                // and the finally block closes it even when write fails.
                java.io.FileWriter writer = new java.io.FileWriter(target);
                try {
                    writer.write(html);
                } finally {
                    writer.close();
                }
            }
        } catch (Exception e) {
            String message = Intrinsics.stringPlus("downloadIndexAndCache: ", e.getMessage());
            // Only the message is logged, with no throwable attached, so the stack trace is not
            // recorded.
            android.util.Log.e("JsBridge", message, null);
        }

        return Unit.INSTANCE;
    }
}
