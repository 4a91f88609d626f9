/*
 * Supplies the directory sh_config under the application's internal files directory, creating it
 * if absent, and returns it as the value of the lazy cache-directory holder.
 */
package app.jsbridge;

import com.lorvetor.jsbridge.config.JsBridgeConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CacheDirInitializer extends Lambda implements Function0 {
    public static final CacheDirInitializer INSTANCE = new CacheDirInitializer();

    public CacheDirInitializer() {
        super(0);
    }

    @Override
    public Object invoke() {
        JsBridgeConfig bridgeConfig = com.lorvetor.jsbridge.JsKit.INSTANCE.getBridgeConfig();
        android.app.Application application = bridgeConfig != null ? bridgeConfig.getApplication() : null;
        java.io.File baseDir = application != null ? application.getFilesDir() : null;

        // With no bridge config or application, baseDir is null and the File resolves to the
        // relative path sh_config. mkdir creates only this last level, and its result is not
        // checked.
        java.io.File targetDir = new java.io.File(baseDir, "sh_config");
        if (!targetDir.exists()) {
            targetDir.mkdir();
        }
        return targetDir;
    }
}
