package com.lorvetor.jsbridge.config;

import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.text.StringsKt;

/**
 * Holds its Builder by reference, so setter calls made after build() are reflected in these
 * getters.
 */
@Keep
public final class JsRemoteConfig {
    private final Builder builder;

    private JsRemoteConfig(Builder builder) {
        this.builder = builder;
    }

    @Nullable
    public final String getResFetchUrl() {
        return this.builder.getResFetchUrl();
    }

    @Nullable
    public final String getShareConfigHost() {
        return this.builder.getShareConfigHost();
    }

    @Nullable
    public final String getShareHost() {
        return this.builder.getShareHost();
    }

    @NonNull
    public final String getSharePath() {
        return this.builder.getSharePath();
    }

    @Nullable
    public final String getAesKey() {
        return this.builder.getAesKey();
    }

    @NonNull
    @Override
    public String toString() {
        // Unset hosts and URLs print as "null".
        return "{shareHost: " + this.getShareHost() + ", sharePath: " + this.getSharePath() + ", shareConfigHost: " + this.getShareConfigHost() + ", resFetchUrl: " + this.getResFetchUrl() + "}";
    }

    @Keep
    public static class Builder {

        /**
         * Base host URL for share functionality (removes trailing slash if present)
         */
        @Nullable
        private String shareHost;

        /**
         * Configuration host for sharing (removes trailing slash if present)
         */
        @Nullable
        private String shareConfigHost;

        /**
         * Resource fetch URL (removes trailing slash if present)
         */
        @Nullable
        private String resFetchUrl;

        /**
         * Share path configuration for fission popup
         */
        @NonNull
        private String sharePath;

        /**
         * The app's 16-byte AES key that the server encrypts scene and resource data with; kept
         * out of toString.
         */
        @Nullable
        private String aesKey;

        /**
         * sharePath is the only field with a default. The three host and URL fields and the key
         * stay null until they are set.
         */
        public Builder() {
            this.sharePath = "fissionPopup";
        }

        @Nullable
        public final String getShareHost() {
            return this.shareHost;
        }

        /**
         * Every host and URL setter goes through subEnd, so stored values never end in a single
         * trailing slash.
         */
        public final void setShareHost(@Nullable String host) {
            this.shareHost = subEnd(host);
        }

        @Nullable
        public final String getShareConfigHost() {
            return this.shareConfigHost;
        }

        public final void setShareConfigHost(@Nullable String host) {
            this.shareConfigHost = subEnd(host);
        }

        @NonNull
        public final String getSharePath() {
            return this.sharePath;
        }

        public final void setSharePath(@NonNull String path) {
            Intrinsics.checkNotNullParameter(path, "<set-?>");
            this.sharePath = path;
        }

        @Nullable
        public final String getResFetchUrl() {
            return this.resFetchUrl;
        }

        public final void setResFetchUrl(@Nullable String url) {
            this.resFetchUrl = subEnd(url);
        }

        @Nullable
        public final String getAesKey() {
            return this.aesKey;
        }

        public final void setAesKey(@Nullable String key) {
            this.aesKey = key;
        }

        /**
         * Removes at most one trailing slash. For example, "a/b/" becomes "a/b", "a//" becomes
         * "a/", and "/" becomes an empty string. null stays null.
         */
        @Nullable
        private final String subEnd(@Nullable String url) {
            if (url == null) {
                return null;
            } else {
                return StringsKt.endsWith(url, "/", false) ? url.substring(0, url.length() - 1) : url;
            }
        }

        @NonNull
        public final JsRemoteConfig build() {
            return new JsRemoteConfig(this);
        }

    }
}
