/*
 * Holds the bridge and remote configuration that `init` sets, plus a one-shot readiness signal.
 * Preload helpers may be called earlier; they suspend on that signal and then run their work once
 * during main-thread idle time. `Builder` gathers page options into a JsConfig and a JsContext
 * wrapped around it. It opens the page either as a translucent overlay inside the caller's
 * activity or in JSWebViewActivity, which finds its context through a session-id registry.
 * `startShareView` chooses between these using the cached scene config, the index file on disk and
 * the cache flag from `resInfo`, and reports the outcome as a SharePopupCode.
 */
package com.lorvetor.jsbridge

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.Keep
import app.jsbridge.ClosePageHandler
import app.jsbridge.ContextRegistry
import app.jsbridge.DownloadIndexCoroutine
import app.jsbridge.JsContext
import app.jsbridge.MainThreadPoster
import app.jsbridge.PublicEventHandler
import app.jsbridge.ShareConfigFetcher
import app.jsbridge.ShareIndexCache
import app.jsbridge.WebResourceLoader
import app.jsbridge.WebViewContainer
import app.jsbridge.WebViewListeners
import app.jsbridge.WebViewPool
import com.lorvetor.jsbridge.config.JsBridgeConfig
import com.lorvetor.jsbridge.config.JsRemoteConfig
import com.lorvetor.jsbridge.model.JsConfig
import com.lorvetor.jsbridge.model.ResInfo
import com.lorvetor.jsbridge.sharepopup.SharePopupCode
import com.lorvetor.jsbridge.sharepopup.ShareScene
import com.lorvetor.jsbridge.view.JSWebViewActivity
import androidx.core.view.accessibility.AccessibilityEventCompat
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object JsKit {

    /**
     * Null until `init` runs; callers use `?.`, so before then debug logging and remote URLs are
     * skipped.
     */
    internal var bridgeConfig: JsBridgeConfig? = null

    private var remoteConfig: JsRemoteConfig? = null
    /**
     * Set through setResInfo; while it is null, isUseCache returns false and no share view counts
     * as ready.
     */
    private var resInfo: ResInfo? = null

    /**
     * Completed only in init and never reset, so once released every later await returns at once;
     * a second init's complete call leaves it unchanged.
     */
    internal val readyCondition = CompletableDeferred<Unit>()
    fun getBridgeConfig(): JsBridgeConfig? = bridgeConfig

    fun getRemoteConfig(): JsRemoteConfig? = remoteConfig

    /** Sets both configs, gives the WebView pool its application, schedules its first preload and lets preloading start. */
    fun init(bridgeConfig: JsBridgeConfig, remoteConfig: JsRemoteConfig) {
        this.bridgeConfig = bridgeConfig
        this.remoteConfig = remoteConfig
        // The pool gets its application before its preload is scheduled.
        WebViewPool.application = bridgeConfig.application
        WebViewPool.INSTANCE.schedulePreload()
        // Completed last, so coroutines released by it find both configs already assigned.
        readyCondition.complete(Unit)
    }

    internal fun setResInfo(resInfo: ResInfo?) {
        this.resInfo = resInfo
    }

    internal fun startPreLoadRes() {
        GlobalScope.launch {
            // This suspends, holding no thread, until init completes readyCondition. It starts
            // incomplete, so nothing loads before that.
            readyCondition.await()
            // The idle handler returns false, so MessageQueue removes it after a single run.
            // Nothing loads when the remote config has no resFetchUrl.
            MainThreadPoster.INSTANCE.postIdleHandler {
                getRemoteConfig()?.resFetchUrl?.let {
                    WebResourceLoader().loadResources(it)
                }
                false
            }
        }
    }

    internal fun startPreLoadShareIndex(headerParamMap: Map<String, String>?) {
        GlobalScope.launch {
            readyCondition.await()
            // fetchShareScenes always returns false, so this idle handler also runs only once.
            MainThreadPoster.INSTANCE.postIdleHandler { fetchShareScenes(headerParamMap) }
        }
    }

    fun isUseCache(): Boolean {
        return resInfo?.useCache() ?: false
    }

    private fun fetchShareScenes(headerParamMap: Map<String, String>?): Boolean {
        // The callback reads the cached config after the fetch; if it is still null, no scene is
        // downloaded.
        ShareConfigFetcher.INSTANCE.fetchSceneConfig {
            val cachedSceneConfig = ShareConfigFetcher.cachedSceneConfig ?: return@fetchSceneConfig
            cachedSceneConfig.data?.forEach { scene ->
                if (scene.popupIds.isEmpty()) return@forEach
                val sceneId = scene.sceneId
                val host = getRemoteConfig()?.shareHost
                val path = getRemoteConfig()?.sharePath
                // With host "h", path "p" and scene "s" the URL is "h/p/s". An empty path gives
                // "h/s", and a null host skips the scene.
                val indexUrl = when {
                    host == null -> null
                    TextUtils.isEmpty(path) -> "$host/$sceneId"
                    else -> "$host/$path/$sceneId"
                }
                indexUrl ?: return@forEach
                val jsConfig = JsConfig.wrapClientParams(headerParamMap)
                if (!TextUtils.isEmpty(indexUrl)) {
                    // Each scene gets its own IO-dispatcher job, so downloads neither wait on one
                    // another nor block the idle handler.
                    GlobalScope.launch(Dispatchers.IO) { DownloadIndexCoroutine(indexUrl, jsConfig, null).invokeSuspend(Unit) }
                }
            }
        }
        return false
    }

    @Keep
    open class Builder(private val activity: Activity, url: String) {
        private val jsConfig: JsConfig by lazy { JsConfig() }
        /**
         * The context wraps the same jsConfig instance. It is created on first use, such as
         * setCallBackListener or opening the page, while jsConfig is created at once by the init
         * block.
         */
        private val jsContext: JsContext by lazy { JsContext(jsConfig) }

        init {
            jsConfig.url = url
        }

        fun setRequestedOrientation(orientation: Int): Builder {
            jsConfig.requestedOrientation = orientation
            return this
        }

        fun setHeaderParamMap(headerParamMap: Map<String, String>): Builder {
            jsConfig.headerParamMap = headerParamMap
            return this
        }

        fun setJsBridgeName(jsBridgeName: String): Builder {
            jsConfig.bridgeName = jsBridgeName
            return this
        }

        fun setIsFullScreen(isFullScreen: Boolean): Builder {
            jsConfig.isFullScreen = isFullScreen
            return this
        }

        fun setIsTranslucent(isTranslucent: Boolean): Builder {
            jsConfig.isTranslucent = isTranslucent
            return this
        }

        fun setCallBackListener(callback: (data: Int, msg: String) -> Unit): Builder {
            // The callback lives on the JsContext rather than on JsConfig, so calling this forces
            // the context to be created.
            jsContext.resultCallback = callback
            return this
        }

        /** 分享场景：缓存就绪→透明WebView(0)，资源未就绪→预加载(1)，场景关闭(2)或配置未就绪(1)→刷新场景配置。 */
        fun startShareView(shareScene: ShareScene): Int {
            if (getBridgeConfig()?.isDebug == true) {
                Log.d("JsBridge", "startShareView: invoke")
            }
            // intValue stays null only when no scene config is cached yet.
            var intValue: Int? = null
            val cachedSceneConfig = ShareConfigFetcher.cachedSceneConfig
            if (cachedSceneConfig != null) {
                // A scene counts as enabled when one entry matches its id and has popup ids;
                // missing data counts as disabled.
                val enabled = cachedSceneConfig.data?.any {
                    it.sceneId == shareScene.id && it.popupIds.isNotEmpty()
                } ?: false
                intValue = if (!enabled) {
                    val message = "startShareView: ${shareScene.id} is close"
                    if (getBridgeConfig()?.isDebug == true) Log.d("JsBridge", message)
                    // A disabled scene still triggers a config refresh, so a scene switched on
                    // remotely can succeed on a later call.
                    ShareConfigFetcher.INSTANCE.fetchSceneConfig(null)
                    SharePopupCode.CLOSE
                } else {
                    val cache = ShareIndexCache.INSTANCE
                    val shareUrl = ShareIndexCache.buildSceneUrlWithOptions(cache, shareScene, null, null, 6)
                    val cacheReady = if (shareUrl != null) {
                        val indexFilePath = cache.indexFilePath(shareUrl)
                        // Ready means the index path is known, the file exists and the cache flag
                        // is on. The preloads run whenever a URL exists, ready or not, so a FAIL
                        // now can become SUCCESS on a later call.
                        val ready = indexFilePath != null && File(indexFilePath).exists() && isUseCache()
                        startPreLoadShareIndex(jsConfig.headerParamMap)
                        startPreLoadRes()
                        ready
                    } else false
                    if (cacheReady) {
                        if (getBridgeConfig()?.isDebug == true) Log.d("JsBridge", "startShareView: success")
                        // cacheReady is true only when shareUrl was non-null, so the !! holds
                        // here.
                        jsConfig.url = shareUrl!!
                        // Show translucent WebView
                        setIsTranslucent(cacheReady)
                        startWebView()
                        SharePopupCode.SUCCESS
                    } else {
                        if (getBridgeConfig()?.isDebug == true) {
                            Log.d("JsBridge", "startShareView: resources is not ready")
                        }
                        SharePopupCode.FAIL // Resources not ready
                    }
                }
            }

            // With no cached config the result is FAIL and a refresh is requested for next time.
            if (intValue == null) {
                if (getBridgeConfig()?.isDebug == true) {
                    Log.d("JsBridge", "startShareView: shareConfig is not ready")
                }
                ShareConfigFetcher.INSTANCE.fetchSceneConfig(null)
                intValue = SharePopupCode.FAIL
            }
            return intValue
        }

        fun startWebView() {
            val targetActivity = activity
            // Translucent pages become an overlay in the caller's activity; all others open in
            // their own activity.
            if (jsConfig.isTranslucent) {
                val onMain = MainThreadPoster.INSTANCE
                val run = Runnable {
                    val lp: ViewGroup.LayoutParams
                    // The container and jsContext refer to each other, and the context holds the
                    // container and activity only weakly. The global listener list also gets a
                    // weak reference, so registration does not keep the overlay alive.
                    val container = WebViewContainer(targetActivity, null)
                    container.jsContext = jsContext
                    jsContext.webViewRef = WeakReference(container)
                    container.jsContext?.activityRef = WeakReference(targetActivity)
                    val cleanupRef = WeakReference<WebViewListeners.WebViewListener>(container)
                    container.listener = cleanupRef
                    WebViewListeners.INSTANCE.listeners.add(cleanupRef)
                    // The content view is preferred and the decor view is the fallback; if neither
                    // is a ViewGroup, the runnable shows nothing.
                    val acc = targetActivity.findViewById<View>(android.R.id.content) as? ViewGroup
                        ?: targetActivity.window.decorView as? ViewGroup

                    acc?.let { decorView ->
                        container.setBackgroundColor(Color.TRANSPARENT)
                        container.background.alpha = 0

                        // The pooled WebView gets a software layer and a fully transparent
                        // background, so the page behind stays visible through it.
                        val webView = WebViewPool.INSTANCE.obtainView(targetActivity).apply {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            setBackgroundColor(Color.TRANSPARENT)
                            background?.alpha = 0
                            overScrollMode = View.OVER_SCROLL_NEVER
                        }
                        container.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        webView.attachJsContext(container.jsContext!!)

                        // The params match the parent's type, MATCH_PARENT in both dimensions.
                        lp = when (decorView) {
                            is FrameLayout -> FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                            is RelativeLayout -> RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                            is LinearLayout -> LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                            else -> FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                        }
                        decorView.removeView(container)
                        // keep the overlay above every existing child
                        for (i in 0 until decorView.childCount) {
                            val child = decorView.getChildAt(i)
                            // The container takes the highest elevation among existing children;
                            // for example, children at 0, 4 and 2 give it 4. bringToFront then
                            // draws it after any child of equal elevation.
                            if (child.elevation > container.elevation) {
                                container.elevation = child.elevation
                            }
                        }
                        decorView.addView(container, lp)
                        container.bringToFront()

                        // A focused event sourced from the container moves accessibility focus to
                        // the overlay. An IllegalStateException from sending it is dropped so that
                        // requestFocus still runs.
                        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        AccessibilityEventCompat.asRecord(event).setSource(container)
                        try {
                            @Suppress("DEPRECATION")
                            container.sendAccessibilityEventUnchecked(event)
                        } catch (ignore: IllegalStateException) {
                        }

                        container.requestFocus()
                    }
                }
                // Views are built inline when already on the main thread and posted to the main
                // handler otherwise, since view changes must run on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    run.run()
                } else {
                    (MainThreadPoster.mainHandlerLazy.value as android.os.Handler).post(run)
                }
            } else {
                startWebViewActivity()
            }
        }

        private fun startWebViewActivity() {
            // Only the session id travels in the Intent. JSWebViewActivity must find the context
            // in this registry under "intent_context_key", so the entry has to be added before the
            // activity starts.
            ContextRegistry.INSTANCE.getRegistry().put(jsContext.sessionId, jsContext)
            val intent = Intent()
            intent.setClass(activity, JSWebViewActivity::class.java)
            intent.putExtra("intent_context_key", jsContext.sessionId)
            activity.startActivity(intent)
        }

        fun finishWebView() {
            val closePageHandler = ClosePageHandler(jsContext)
            // Closing goes through ClosePageHandler with the "closePage" event and code 1001, the
            // same path the page itself would use to close.
            closePageHandler.handleEvent("closePage", "", 1001)
        }

        fun sendDataToWeb(data: String, id: Int = -1) {
            // A missing bridge name throws before anything is sent.
            if (jsConfig.bridgeName == null) throw RuntimeException("bridgeName not be null !")
            val newBridgeHandler = jsContext.handler
            // If the handler has no "publicEvent" listener, nothing is sent and nothing is logged;
            // only a missing handler is logged below.
            val publicEventListener = newBridgeHandler?.eventListeners?.get("publicEvent")
                    as PublicEventHandler?
            publicEventListener?.callbackToJs("publicResponseEvent", data, id)
            if (newBridgeHandler == null) Log.e("JsBridge", "jsbridge has not init, please wait some time to invoke!", null)
        }

        fun debugShareView(url: String): Int {
            // Skips the scene, cache and config checks entirely and always opens the URL as an
            // overlay, so SUCCESS here means only that the view was started.
            jsConfig.url = url
            setIsTranslucent(true)
            startWebView()
            return SharePopupCode.SUCCESS
        }
    }
}
