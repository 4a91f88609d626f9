/*
 * Covers translucent pages, which JsKit shows in a WebViewContainer added to the host activity's
 * content view using a pooled web view rather than a new activity. The tests check that such a
 * container sits on top, and that finishWebView or the page's closePage removes it and reports
 * 1001. They also check that without such a container finishWebView finishes the opened
 * JSWebViewActivity instead.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.lorvetor.jsbridge.view.JSWebView;

import app.jsbridge.WebViewContainer;
import app.jsbridge.WebViewPool;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final SdkHarness sdk = new SdkHarness();

    @Before
    public void init() {
        SdkHarness.init(null);
    }

    private ViewGroup content() {
        return sdk.host.findViewById(android.R.id.content);
    }

    /**
     * Returns the first WebViewContainer child of the content view, or null once it has been
     * removed.
     */
    private WebViewContainer overlay() {
        ViewGroup content = content();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebViewContainer) {
                return (WebViewContainer) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void translucentPageOpensAboveTheActivityAndFinishWebViewRemovesIt() {
        // Idling lets the pool prepare a web view before the page asks for one.
        SdkHarness.idle();
        JSWebView preloaded = WebViewPool.INSTANCE.getPool().peek().get();
        JsKit.Builder builder = sdk.builder("https://pages.test/popup.html").setIsTranslucent(true);
        builder.startWebView();

        WebViewContainer container = overlay();
        JSWebView web = (JSWebView) container.getChildAt(0);
        // The overlay takes the pooled web view instead of creating its own.
        assertSame(preloaded, web);
        assertEquals("https://pages.test/popup.html", shadowOf(web).getLastLoadedUrl());
        // The container is the last child, so it is drawn above the rest of the activity.
        assertEquals(content().getChildCount() - 1, content().indexOfChild(container));

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pages.test/popup.html");
        builder.finishWebView();
        SdkHarness.idle();
        // The host sees the load finish and then the close; the overlay is gone, the host activity
        // stays, and the pool no longer offers the used web view.
        assertEquals(Arrays.asList("1004 page loaded finish", "1001 closePage"), sdk.results);
        assertEquals(null, overlay());
        assertTrue(!sdk.host.isFinishing());
        assertTrue(WebViewPool.INSTANCE.getPool().peek().get() != web);
    }

    @Test
    public void thePagesClosePageRemovesTheOverlay() {
        sdk.builder("https://pages.test/popup.html").setIsTranslucent(true).startWebView();
        JSWebView web = (JSWebView) overlay().getChildAt(0);
        // the host's layout has no back button to show
        SdkHarness.pageCalls(web, "backBtnVisibility", "{\"visible\":true,\"gravity\":1}", 2);

        // The page's own closePage call removes the overlay and reports 1001.
        SdkHarness.pageCalls(web, "closePage", "", 1);

        assertEquals(null, overlay());
        assertEquals(Arrays.asList("1001 closePage"), sdk.results);
    }

    @Test
    public void finishWebViewWithoutAnOverlayFinishesTheActivity() {
        JsKit.Builder builder = sdk.builder("https://pages.test/index.html");
        builder.startWebView();
        com.lorvetor.jsbridge.view.JSWebViewActivity page = sdk.openedPage().get();

        // With no overlay to remove, finishing closes the page activity itself.
        builder.finishWebView();

        assertEquals(Arrays.asList("1001 closePage"), sdk.results);
        assertTrue(page.isFinishing());
    }
}
