/*
 * Writes debug and info logcat lines only while a bridge config exists and reports debug mode. The
 * flag is read on every call, so switching it takes effect at once, and a missing config silences
 * all output.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.config.JsBridgeConfig;

import kotlin.jvm.internal.Intrinsics;

public final class DebugLogger {

    public static final DebugLogger INSTANCE = new DebugLogger();

    private DebugLogger() {}

    /**
     * A null tag or message throws before the config is read.
     */
    public final void logDebug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");

        JsBridgeConfig bridgeConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            android.util.Log.d(tag, message);
        }
    }

    public final void logInfo(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");

        JsBridgeConfig bridgeConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
        if (bridgeConfig != null && bridgeConfig.isDebug()) {
            android.util.Log.i(tag, message);
        }
    }
}
