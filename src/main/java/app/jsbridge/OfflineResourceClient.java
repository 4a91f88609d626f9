/*
 * Serves WebView requests from local copies when it can, and otherwise lets the default
 * WebViewClient handling load them. For each request it first checks share-scene URLs, answering
 * an exact match with that scene's cached index file as HTML. It then maps the URL path under
 * `source/` in a ZIP archive opened from app storage. The page lifecycle callbacks are relayed to
 * the shared WebViewListeners list. The archive is opened in the constructor and retried once on
 * the first intercepted request.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.sharepopup.ShareScene;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * WebViewClient: intercepts WebView requests to serve offline resources from a local ZIP archive when available.
 *
 * Notes:
 * - Reads a ZIP archive of web resources and serves js, css and png entries below `source/`
 *   via shouldInterceptRequest.
 * - For share pages, if a cached index file exists for a scene URL equal to the requested URL,
 *   serves the cached file as HTML.
 * - Forwards WebView lifecycle events to all registered WebViewListener instances.
 *
 * Maintenance Tips:
 * - The archive is `resfile.zip` under the app files dir at `sh_web_res/`.
 * - The MIME type mapping is based on file extensions; if you introduce new types, update here.
 */
public final class OfflineResourceClient extends WebViewClient {

    /**
     * Stays null when caching is off, the config or application is missing, or the archive file is
     * absent; every lookup then falls through to default handling.
     */
    public ZipFile archive = null;
    /**
     * Limits the lazy retry to one attempt, so a missing archive is not probed on every request.
     */
    public boolean fallbackTried = false;

    public OfflineResourceClient() { openArchive(); }

    /**
     * Opens the offline resource archive. Called again once from shouldInterceptRequest if it is still missing.
     */
    public void openArchive() {
        try {
            JsBridgeConfig jsBridgeConfig = JsKit.INSTANCE.getBridgeConfig();
            if (jsBridgeConfig != null) {
                Context context = jsBridgeConfig.getApplication();
                // Both the application context and the JsKit cache switch are needed; either one
                // missing leaves archive null.
                if (context != null && JsKit.INSTANCE.isUseCache()) {
                    File cachedFile = null;
                    File baseDir = new File(context.getFilesDir(), "sh_web_res");
                    if (baseDir.exists() && baseDir.isDirectory()) {
                        cachedFile = new File(baseDir, "resfile.zip");
                    }
                    // An archive not downloaded yet leaves archive null.
                    if (cachedFile != null && cachedFile.exists()) {
                        // The ZipFile is kept open for the life of this client and read by every
                        // later request.
                        archive = new ZipFile(cachedFile);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Failures such as an IOException from a corrupt archive are rethrown unwrapped, so
            // construction fails instead of running without cache.
            throw sneakyThrow(thrown);
        }
    }

    /** Forwards to registered WebViewListener instances. */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Entries whose listener has been collected are skipped but remain in the list.
        for (WeakReference<WebViewListeners.WebViewListener> listener : WebViewListeners.INSTANCE.getListeners()) {
            WebViewListeners.WebViewListener listenerInstance = listener.get();
            if (listenerInstance != null) {
                listenerInstance.onPageStarted(view, url, favicon);
            }
        }
    }

    /** Forwards to registered WebViewListener instances. */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WeakReference<WebViewListeners.WebViewListener> listener : WebViewListeners.INSTANCE.getListeners()) {
            WebViewListeners.WebViewListener listenerInstance = listener.get();
            if (listenerInstance != null) {
                listenerInstance.onPageFinished(view, url);
            }
        }
    }

    /** Forwards to registered WebViewListener instances. */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        for (WeakReference<WebViewListeners.WebViewListener> listener : WebViewListeners.INSTANCE.getListeners()) {
            WebViewListeners.WebViewListener listenerInstance = listener.get();
            if (listenerInstance != null) {
                listenerInstance.onReceivedError(view, request, error);
            }
        }
    }

    /** Forwards to registered WebViewListener instances. */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        for (WeakReference<WebViewListeners.WebViewListener> listener : WebViewListeners.INSTANCE.getListeners()) {
            WebViewListeners.WebViewListener listenerInstance = listener.get();
            if (listenerInstance != null) {
                listenerInstance.onReceivedHttpError(view, request, errorResponse);
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) { super.onLoadResource(view, url); }

    @Override
    public void onPageCommitVisible(WebView view, String url) { super.onPageCommitVisible(view, url); }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // Covers an archive downloaded after construction; only the first request retries, and
            // later ones use whatever that attempt found.
            if (archive == null && !fallbackTried) {
                fallbackTried = true;
                openArchive();
            }
            // With no archive even the share-index lookup below is skipped, so cached share pages
            // are served only when the ZIP is open.
            if (archive == null || request == null) {
                return super.shouldInterceptRequest(view, request);
            }
            WebResourceResponse response;
            String url = request.getUrl().toString();
            Map<String, String> requestHeaders = request.getRequestHeaders();
            String message = String.format("shouldInterceptRequest url=%s thread=%s", url, Thread.currentThread().getName());
            JsBridgeConfig bridgeConfig = JsKit.INSTANCE.getBridgeConfig();
            if (bridgeConfig != null && bridgeConfig.isDebug()) {
                Log.d("JsBridge", message);
            }
            JsRemoteConfig remoteConfig = JsKit.INSTANCE.getRemoteConfig();
            // The share-index check runs only when a remote config with a share host is present.
            if (remoteConfig != null && remoteConfig.getShareHost() != null) {
                // The first scene without a URL ends the lookup; a matching scene ends it as well.
                for (ShareScene scene : ShareScene.values()) {
                    ShareIndexCache shareIndexCache = ShareIndexCache.INSTANCE;
                    // Scenes are tried in ShareScene.values() order, and the request URL must
                    // equal the built URL exactly, query string included.
                    String cachedUrl = ShareIndexCache.buildSceneUrlWithOptions(shareIndexCache, scene, null, null, 6);
                    if (cachedUrl == null) {
                        break;
                    }
                    if (Intrinsics.areEqual(url, cachedUrl)) {
                        String indexFile = shareIndexCache.indexFilePath(cachedUrl);
                        if (indexFile != null) {
                            File shareIndexFile = new File(indexFile);
                            if (shareIndexFile.exists()) {
                                String msg = "cache index is ok, url=" + url;
                                JsBridgeConfig cacheConfig = JsKit.INSTANCE.getBridgeConfig();
                                if (cacheConfig != null && cacheConfig.isDebug()) {
                                    Log.d("JsBridge", msg);
                                }
                                // The open stream passes to the returned response; a matched URL
                                // whose index file is missing falls through to the ZIP lookup
                                // instead.
                                FileInputStream fileInputStream = new FileInputStream(shareIndexFile);
                                return new WebResourceResponse("text/html", "utf-8", fileInputStream);
                            }
                        }
                        break;
                    }
                }
            }

            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            String realPath = null;
            if (path != null && !TextUtils.isEmpty(path)) {
                realPath = path.substring(1, path.length());
                realPath = "source/" + realPath;
                String pathMsg = "shouldInterceptRequest path=" + realPath;
                JsBridgeConfig pathConfig = JsKit.INSTANCE.getBridgeConfig();
                if (pathConfig != null && pathConfig.isDebug()) {
                    Log.d("JsBridge", pathMsg);
                }
                // A missing or directory entry is only logged, and the request then goes to
                // default handling.
                ZipEntry entry = archive.getEntry(realPath);
                if (entry != null && !entry.isDirectory()) {
                    String okMsg = "zip file is ok path=" + realPath;
                    JsBridgeConfig okConfig = JsKit.INSTANCE.getBridgeConfig();
                    if (okConfig != null && okConfig.isDebug()) {
                        Log.v("JsBridge", okMsg);
                    }
                    // The suffix test is case-sensitive and has no dot, so source/a.js matches and
                    // source/A.JS does not; matched entries of any other type fall through to
                    // default handling.
                    if (StringsKt.endsWith(realPath, "js", false)) {
                        InputStream inputStream = archive.getInputStream(entry);
                        response = new WebResourceResponse("text/javascript", "utf-8", inputStream);
                        return response;
                    } else if (StringsKt.endsWith(realPath, "css", false)) {
                        InputStream inputStream = archive.getInputStream(entry);
                        response = new WebResourceResponse("text/css", "utf-8", inputStream);
                        return response;
                    } else if (StringsKt.endsWith(realPath, "png", false)) {
                        InputStream inputStream = archive.getInputStream(entry);
                        response = new WebResourceResponse("image/png", "utf-8", inputStream);
                        return response;
                    }
                } else {
                    String msg = "zip file is null path=" + realPath;
                    JsBridgeConfig nullConfig = JsKit.INSTANCE.getBridgeConfig();
                    if (nullConfig != null && nullConfig.isDebug()) {
                        Log.v("JsBridge", msg);
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        } catch (Throwable thrown) {
            // Exceptions from reading the archive or index file reach the caller unwrapped,
            // checked ones included.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so T is never actually tested: the throwable is thrown as it is,
        // and the declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
