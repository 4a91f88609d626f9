/*
 * Holds the bridge's global settings, an Application and a debug flag, which are assembled through
 * the nested Builder. The config keeps a reference to its Builder instead of copying the values.
 * As a result, getApplication and isDebug read the builder's current fields, and changing a
 * builder after build() changes what configs already built from it report. JSWebView and
 * JSWebViewActivity read the debug flag through JsKit before they write diagnostic logs.
 */
package com.lorvetor.jsbridge.config;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class JsBridgeConfig {
    private final Builder builder;

    private JsBridgeConfig(Builder builder) {
        this.builder = builder;
    }

    @NonNull
    public final Application getApplication() {
        return this.builder.getApplication();
    }

    public final boolean isDebug() {
        return this.builder.isDebug();
    }

    @Keep
    public static class Builder {
        /**
         * Application instance for accessing resources and app context
         */
        @NonNull
        private Application application;

        /**
         * Debug mode flag to enable additional logging
         */
        private boolean isDebug;

        public Builder(@NonNull Application application) {
            // The one-argument form defaults the debug flag to false.
            this(application, false);
        }

        public Builder(@NonNull Application application, boolean isDebug) {
            // checkNotNullParameter throws on a null Application, so a Builder never holds one;
            // setApplication applies the same check.
            Intrinsics.checkNotNullParameter(application, "application");
            this.application = application;
            this.isDebug = isDebug;
        }

        @NonNull
        public final Application getApplication() {
            return this.application;
        }

        public final void setApplication(@NonNull Application app) {
            Intrinsics.checkNotNullParameter(app, "<set-?>");
            this.application = app;
        }

        public final boolean isDebug() {
            return this.isDebug;
        }

        public final void setDebug(boolean debug) {
            this.isDebug = debug;
        }

        @NonNull
        public final JsBridgeConfig build() {
            return new JsBridgeConfig(this);
        }
    }


}
