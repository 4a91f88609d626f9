/*
 * Supplies the initializer for JSWebView's lazy chrome client. invoke builds a new
 * FileChooserChromeClient on each call, and the shared INSTANCE is passed to LazyKt.lazy, which
 * calls it once per view.
 */
package com.lorvetor.jsbridge.view;

import kotlin.jvm.internal.Lambda;

import app.jsbridge.FileChooserChromeClient;

import kotlin.jvm.functions.Function0;

public final class JSWebViewChromeClientFactory extends Lambda implements Function0 {
    public static final com.lorvetor.jsbridge.view.JSWebViewChromeClientFactory INSTANCE = new com.lorvetor.jsbridge.view.JSWebViewChromeClientFactory();

    public JSWebViewChromeClientFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new FileChooserChromeClient();
    }
}
