package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.view.JSWebViewActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JsKitPageTest {

    @Test
    public void startWebViewOpensThePageWithClientParams() {
        JsKit.INSTANCE.init(new JsBridgeConfig.Builder(RuntimeEnvironment.getApplication()).build(),
                new JsRemoteConfig.Builder().build());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        new JsKit.Builder(host, "https://pages.test/index.html")
                .setJsBridgeName("JsBridge")
                .setHeaderParamMap(Collections.singletonMap("uid", "7"))
                .startWebView();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(JSWebViewActivity.class.getName(), started.getComponent().getClassName());
        JSWebViewActivity page = Robolectric.buildActivity(JSWebViewActivity.class, started).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
        assertEquals("https://pages.test/index.html", web.getLastLoadedUrl());
        assertEquals("{\"uid\":\"7\"}", web.getLastAdditionalHttpHeaders().get("X-CLIENT-PARAMS"));
    }
}
