/*
 * Maps share page URLs to cache files and builds scene share URLs. indexFilePath hashes a URL with
 * MD5 into a 32-digit hex file name under sh_web_index in the app files directory. buildSceneUrl
 * joins a host, an optional path and a scene id, taking a missing host or path from the remote
 * config.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.sharepopup.ShareScene;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ShareIndexCache {

    public static final ShareIndexCache INSTANCE = new ShareIndexCache();

    private ShareIndexCache() {}

    /**
     * Returns null when there is no application files directory or MD5 cannot be obtained. The
     * directory itself is not created here.
     */
    public final String indexFilePath(String url) {
        Intrinsics.checkNotNullParameter(url, "url");

        String fileName = null;
        com.lorvetor.jsbridge.config.JsBridgeConfig bridgeConfig =
            com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();

        android.app.Application application =
            bridgeConfig != null ? bridgeConfig.getApplication() : null;
        java.io.File baseDir = application != null ? application.getFilesDir() : null;

        if (baseDir != null) {
            String hashed = null;
            try {
                char padChar = '0';
                java.security.MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
                Intrinsics.checkNotNullExpressionValue(digest,
                    "{\n            MessageDig\u2026Instance(\"MD5\")\n        }");

                Charset charset = Charsets.UTF_8;
                byte[] bytes = url.getBytes(charset);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");

                digest.update(bytes);
                byte[] digestBytes = digest.digest();
                Intrinsics.checkNotNullExpressionValue(digestBytes,
                    "digest.digest()");

                // Signum 1 reads the digest as a non-negative number, so toString(16) gives hex
                // with no minus sign, but it drops leading zeros.
                java.math.BigInteger bigInt = new java.math.BigInteger(1, digestBytes);
                String radix16 = bigInt.toString(16);
                Intrinsics.checkNotNullExpressionValue(radix16, "bigInt.toString(16)");

                // Leading zeros are restored by right-aligning to width 32 and replacing the
                // spaces with '0'. A digest whose first byte is 0x0a gives 31 hex digits starting
                // with a, which padding turns back into 0a.
                String padded = String.format("%32s", java.util.Arrays.copyOf(new Object[]{radix16}, 1));
                Intrinsics.checkNotNullExpressionValue(padded, "format(format, *args)");

                hashed = StringsKt.replace(padded, ' ', padChar, false);
            } catch (java.security.NoSuchAlgorithmException e) {
                android.util.Log.e("JsBridge", "Exception while getting digest", e);
            }

            if (hashed != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(baseDir.getAbsolutePath());
                sb.append("/sh_web_index/");
                sb.append(hashed);
                // The result is the files directory, then /sh_web_index/, then 32 hex digits and
                // .html, so the same URL always gives the same path.
                sb.append(".html");
                fileName = sb.toString();
            }
        }

        return fileName;
    }

    /**
     * An explicit host or path argument takes precedence over the remote config. For example, host
     * H, path p and sceneId s give H/p/s; a null or empty path gives H/s; if neither source
     * supplies a host, the result is null.
     */
    public final String buildSceneUrl(String sceneId, String shareHost, String sharePath) {
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        String host = shareHost;
        if (host == null) {
            JsRemoteConfig remoteConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getRemoteConfig();
            host = remoteConfig != null ? remoteConfig.getShareHost() : null;
        }
        String path = sharePath;
        if (path == null) {
            JsRemoteConfig remoteConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getRemoteConfig();
            path = remoteConfig != null ? remoteConfig.getSharePath() : null;
        }
        return host != null ? android.text.TextUtils.isEmpty(path)
            ? host + "/" + sceneId
            : host + "/" + path + "/" + sceneId
            : null;
    }

    /**
     * host, path and flags are not passed on, so the URL always uses the remote config's host and
     * path together with the scene's id.
     */
    public static String buildSceneUrlWithOptions(ShareIndexCache cache,
        ShareScene scene,
        String host,
        String path,
        int flags) {
        Intrinsics.checkNotNullParameter(scene, "scene");
        return cache.buildSceneUrl(scene.getId(), null, null);
    }
}
