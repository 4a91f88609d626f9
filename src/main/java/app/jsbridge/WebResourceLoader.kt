/*
 * Keeps a downloaded resource zip and its JSON description in the app's files directory and
 * refreshes them on a dedicated background thread. loadResources posts a check that fetches the
 * description from the given URL and compares its lastTime with the cached one. Only when the new
 * one is later does it download the zip, check its MD5, swap it in and rewrite the description.
 * The description that ends up current, cached or new, is handed to JsKit.setResInfo. The cache,
 * its directory and the update lock live in the companion object, so every instance shares them.
 */
package app.jsbridge

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.lorvetor.jsbridge.JsKit
import com.lorvetor.jsbridge.model.ResInfo
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class WebResourceLoader {
    private val workThread = HandlerThread("web_res_load")
    /**
     * Bound to workThread's looper, so posted checks run off the caller's thread in posting order.
     */
    private var workHandler: Handler


    init {
        workThread.start()
        workHandler = Handler(workThread.looper)
    }

    /**
     * 更新资源准备
     */
    private fun checkResources(resUrl: String) {
        // Read before the network call. It stays the result unless an update fully succeeds, and
        // it is null when nothing was cached.
        var cacheInfo = cache.readCacheInfo()

        // 检测是否需要重新下载
        logVerbose("JsBridge", "check url=$resUrl")
        val connection = openConnection(resUrl)

        var bf: BufferedReader? = null
        try {
            bf = BufferedReader(InputStreamReader(connection.inputStream))
            val buffer = StringBuffer()
            var line: String?
            // 读取服务器返回过来的json字符
            while (bf.readLine().also { line = it } != null) {
                buffer.append(line)
            }
            logVerbose("JsBridge", "resources content=$buffer")
            // 解析json字符串
            val newInfo = GsonHelper.ResInfoDeserializer.INSTANCE.parseResInfoString(buffer.toString())
            logVerbose("JsBridge", "newInfo=$newInfo")
            // 需要更新资源
            val needUpdate = newInfo == null || cacheInfo == null
                    || newInfo.lastTime > cacheInfo.lastTime
            // Short-circuiting means updateResources runs only when an update is wanted and
            // newInfo.noUpdate() is false; a failed update keeps the old cached description.
            if (newInfo != null && needUpdate && !newInfo.noUpdate() && updateResources(newInfo)) {
                cacheInfo = newInfo
            } else {
                logVerbose("JsBridge", "no need update")
            }

            // Skipped when an IOException is thrown above, because the catch jumps past it.
            JsKit.setResInfo(cacheInfo)
        } catch (e: IOException) {
            logError("JsBridge", "checkResources error", e)
        } finally {
            try {
                bf?.close()
            } catch (e: IOException) {
                logError(
                    "JsBridge",
                    "checkResources buffer close error:",
                    e
                )
            }
            // quitSafely ends the work thread after this check; messages already due still run,
            // but later posts to workHandler are not run.
            workThread.quitSafely()
        }
    }

    /**
     * 下载资源文件
     */
    private fun downloadResources(resInfo: ResInfo, downloadFile: File) {
        logVerbose("JsBridge", "downloadResources url=" + resInfo.getUrl())
        val connection = openConnection(resInfo.getUrl())
        // Any other status returns without error and leaves downloadFile uncreated.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            connection.contentLength
            // use closes both streams on a read or write error too.
            connection.inputStream.use { inputStream ->
                FileOutputStream(downloadFile).use { out ->
                    val buffer = ByteArray(4096)
                    var len: Int
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        out.write(buffer, 0, len)
                    }
                }
            }
        }
    }

    fun loadResources(resUrl: String) {
        logInfo("JsBridge", "checkResources")
        // Only enqueues the work; the check and any download run later on workThread.
        workHandler.post {
            checkResources(resUrl)
        }
    }

    /**
     * 更新资源文件
     */
    private fun updateResources(resInfo: ResInfo): Boolean {
        var result = true

        // Taken before the temp file is touched, so updates from different instances do not write
        // or swap files at the same time. The finally block releases it even when the download
        // throws.
        updateLock.lock()

        try {
            // 下载res文件
            val resFileTmp = File(cache.getDir(), "resfile.zip.download")
            // Deleting a leftover temp file means a non-200 response leaves no bytes from an
            // earlier attempt to be hashed.
            if (resFileTmp.exists()) {
                resFileTmp.delete()
            }

            this.downloadResources(resInfo, resFileTmp)

            // 用下载的资源文件的md5值 和 配置文件标明的md5值进行对比
            // 如果md5不一致, 则下载的资源文件已损坏
            if (!CryptoHelper.INSTANCE.verifyMd5(resInfo.getMd5(), resFileTmp)) {
                logWarn("JsBridge", "res file md5 check failed")
                result = false
            } else if (!cache.replaceResFile(resFileTmp)) {
                logWarn("JsBridge", "replace res file failed")
                result = false
            } else if (!cache.writeCacheInfo(resInfo)) {
                logWarn("JsBridge", "write cache file failed")
                cache.deleteAllCache()
                result = false
            }
        } finally {
            logDebug("JsBridge", "updateResourceLock unlock")
            updateLock.unlock()
        }

        return result
    }


    /**
     * Returns an unconnected connection; the request goes out when the caller first reads
     * responseCode or inputStream.
     */
    private fun openConnection(url: String): HttpURLConnection {
        val resUrl = URL(url)

        val conn: HttpURLConnection

        // A URL starting with "https" gets its own TLS context built from SystemTrustManager,
        // together with a SystemHostnameVerifier; any other URL gets a plain connection.
        if (url.startsWith("https")) {
            val https = resUrl
                .openConnection() as HttpsURLConnection
            val tm = SystemTrustManager()

            var socketFactory: SSLSocketFactory? = null
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(tm), SecureRandom())
                socketFactory = sslContext.socketFactory
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            https.sslSocketFactory = socketFactory
            https.hostnameVerifier = SystemHostnameVerifier()

            conn = https
        } else {
            conn = resUrl.openConnection() as HttpURLConnection
        }
        return conn
    }

    /**
     * All paths sit in the directory from cacheDir: resfile.zip holds the resources and resinfo
     * holds the JSON description.
     */
    class ResCache {
        fun getDir(): File {
            return cacheDir.value
        }

        fun deleteAllCache() {
            logVerbose("JsBridge", "something error unexpected: delete all cache")
            File(getDir(), "resfile.zip").delete()
            File(getDir(), "resinfo").delete()
        }

        fun writeCacheInfo(resInfo: ResInfo): Boolean {
            logDebug("JsBridge", "WebResourcesLoad writeCacheInfo")
            return try {
                val infoStr: String = GsonHelper.INSTANCE.toJson(resInfo)
                File(getDir(), "resinfo").writeText(infoStr)
                true
            } catch (e: Exception) {
                logError("JsBridge", "write cache info error", e)
                false
            }
        }

        /**
         * 用新下载的资源文件替换旧的资源文件
         */
        fun replaceResFile(resFileTmp: File): Boolean {
            var result = false
            logVerbose("JsBridge", "replaceFile")

            val resFile = File(getDir(), "resfile.zip")
            if (resFile.exists()) {
                resFile.delete()
            }

            // If the rename fails after the delete above, no resfile.zip remains and false is
            // returned.
            result = if (!resFileTmp.renameTo(resFile)) {
                logWarn("JsBridge", "replace download file failed")
                false
            } else {
                true
            }
            return result
        }

        /**
         * Returns null when resinfo does not exist or reading it throws an IOException.
         */
        fun readCacheInfo(): ResInfo? {
            logVerbose("JsBridge", "WebResourcesLoad readCacheInfo")
            var resInfo: ResInfo? = null
            try {
                val infoFile = File(getDir(), "resinfo")
                if (!infoFile.exists()) {
                    return resInfo
                }
                val infoStr = infoFile.bufferedReader().use { it.readText() }
                resInfo = GsonHelper.INSTANCE.fromJson(infoStr, ResInfo::class.java)
            } catch (e: IOException) {
                logError("JsBridge", "read cache info error", e)
            }

            return resInfo
        }


    }

    companion object {
        private val cache = ResCache()
        /**
         * Built on the first getDir call. It needs JsKit's bridge config with an application,
         * because filesDir!! throws otherwise; mkdir creates only the last level, under filesDir.
         */
        private val cacheDir = lazy {
            val filesDir = JsKit.getBridgeConfig()?.application?.filesDir
            val rootDir = File(filesDir!!, "sh_web_res")
            if (!rootDir.exists()) {
                rootDir.mkdir()
            }
            rootDir
        }

        private val updateLock = ReentrantLock()
    }
}

// 仅在调试模式下输出
private fun logVerbose(tag: String, message: String) {
    if (JsKit.getBridgeConfig()?.isDebug == true) {
        Log.v(tag, message)
    }
}

// 仅在调试模式下输出
private fun logDebug(tag: String, message: String) {
    if (JsKit.getBridgeConfig()?.isDebug == true) {
        Log.d(tag, message)
    }
}

// 仅在调试模式下输出
private fun logInfo(tag: String, message: String) {
    if (JsKit.getBridgeConfig()?.isDebug == true) {
        Log.i(tag, message)
    }
}

/**
 * Warnings and errors are logged whatever the debug flag says, unlike the three helpers above.
 */
private fun logWarn(tag: String, message: String) {
    Log.w(tag, message)
}

private fun logError(tag: String, message: String, e: Throwable) {
    Log.e(tag, message, e)
}
