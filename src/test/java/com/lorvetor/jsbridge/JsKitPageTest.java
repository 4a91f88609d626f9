/*
 * Drives the JsKit builder and JSWebViewActivity under Robolectric through an SdkHarness, which
 * records reported results as "code text" strings. The tests check these behaviours: how the page
 * opens, with its URL, headers, orientation and theme; the loading overlay and lifecycle reports;
 * back-button handling; script answers sent to the page and their escaping; and the file-chooser
 * round trip, including the camera path.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.lorvetor.jsbridge.view.JSWebView;
import com.lorvetor.jsbridge.view.JSWebViewActivity;
import com.valdanix.image.picker.AvatarWrapperTest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JsKitPageTest {
    private final SdkHarness sdk = new SdkHarness();

    @Before
    public void init() throws Exception {
        // A null backend address is passed, since these tests load no remote resources.
        SdkHarness.init(null);
        // Resets the FileProvider roots held between tests before the camera test below builds a
        // FileProvider uri.
        AvatarWrapperTest.forgetFileProviderRoots();
    }

    @Test
    public void startWebViewOpensThePageWithClientParams() {
        // The header map reaches the page as JSON in X-CLIENT-PARAMS, so {uid=7} becomes
        // {"uid":"7"}.
        sdk.builder("https://pages.test/index.html")
                .setHeaderParamMap(Collections.singletonMap("uid", "7"))
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .startWebView();

        JSWebViewActivity page = sdk.openedPage().get();
        JSWebView web = SdkHarness.webView(page);
        assertEquals("https://pages.test/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("{\"uid\":\"7\"}", shadowOf(web).getLastAdditionalHttpHeaders().get("X-CLIENT-PARAMS"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        // A page not set to full screen gets DefaultTheme.
        assertEquals(R.style.DefaultTheme, page.getThemeResId());
    }

    @Test
    public void fullScreenPagesTakeTheFullScreenTheme() {
        sdk.builder("https://pages.test/index.html").setIsFullScreen(true).startWebView();
        assertEquals(R.style.FullScreenTheme, sdk.openedPage().get().getThemeResId());
    }

    @Test
    public void pageFinishedHidesTheOverlayAndDestroyReports() {
        sdk.builder("https://pages.test/index.html").startWebView();
        ActivityController<JSWebViewActivity> controller = sdk.openedPage();
        JSWebViewActivity page = controller.get();
        JSWebView web = SdkHarness.webView(page);
        // The loading overlay shows until the client reports the page finished.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingOverlay).getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pages.test/index.html");
        // Idling is needed because the overlay is hidden and the result reported through work
        // posted to the main looper.
        SdkHarness.idle();

        assertEquals(View.GONE, page.findViewById(R.id.loadingOverlay).getVisibility());
        // Finishing the page reports 1004, and destroying the activity later appends 1002 as the
        // second result.
        assertEquals(Collections.singletonList("1004 page loaded finish"), sdk.results);
        controller.pause().stop().destroy();
        assertEquals("1002 jsbridge activity onDestroy()", sdk.results.get(1));
    }

    @Test
    public void backButtonGoesBackInHistoryThenFinishes() {
        sdk.builder("https://pages.test/index.html").startWebView();
        JSWebViewActivity page = sdk.openedPage().get();
        JSWebView web = SdkHarness.webView(page);
        View back = page.findViewById(R.id.backBtn);

        // With history, back calls goBack once and keeps the page open; without history, the same
        // click finishes the activity.
        shadowOf(web).setCanGoBack(true);
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(web).setCanGoBack(false);
        back.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void sendDataToWebAnswersThePageAndNeedsABridgeName() {
        JsKit.Builder builder = sdk.builder("https://pages.test/index.html");
        builder.startWebView();
        JSWebView web = SdkHarness.webView(sdk.openedPage().get());

        // The data is wrapped as a publicResponseEvent JSON object with the event id and passed to
        // onAppFunctionCallback as a single-quoted string.
        builder.sendDataToWeb("hello", 9);
        SdkHarness.idle();
        assertEquals("javascript:onAppFunctionCallback('{\"name\":\"publicResponseEvent\",\"data\":\"hello\",\"eventId\":9}')",
                SdkHarness.lastScript(web));
        // the literal's escapes would turn the JSON's \" and \n into a bare quote and line break
        builder.sendDataToWeb("say \"hi\"\nbye", 10);
        SdkHarness.idle();
        // Traced: the JSON's \"hi\" and \n get their backslashes doubled inside the quoted script,
        // so the page's parser sees the JSON escapes again and not raw quotes or line breaks.
        assertEquals("javascript:onAppFunctionCallback('{\"name\":\"publicResponseEvent\",\"data\":\"say \\\\\"hi\\\\\"\\\\nbye\",\"eventId\":10}')",
                SdkHarness.lastScript(web));

        try {
            // This Builder is made directly instead of through the harness and has no bridge name,
            // so answering throws.
            new JsKit.Builder(sdk.host, "https://pages.test/index.html").sendDataToWeb("hello", 1);
            fail("a page without a bridge name can't be answered");
        } catch (RuntimeException expected) {
            assertEquals("bridgeName not be null !", expected.getMessage());
        }
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        sdk.builder("https://pages.test/index.html").startWebView();
        JSWebViewActivity page = sdk.openedPage().get();
        JSWebView web = SdkHarness.webView(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The one-slot array lets the lambda record whatever the chooser last delivered, including
        // null.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        // The params ask to open one image without capture; only the mode and accept types carry
        // values.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        assertTrue(chrome.onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 1001.
        assertEquals(1001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // An OK result with a data uri delivers exactly that uri to the page.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), Arrays.asList(answer[0]));

        chrome.onShowFileChooser(web, callback, params);
        chooser = shadowOf(page).getNextStartedActivityForResult();
        // The first initial intent in the chooser is the camera intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // the camera, another app, gets the photo's place through the app's FileProvider
        assertTrue(camera.getParcelableExtra("output").toString().startsWith("content://com.lorvetor.jsbridge.FileProvider/pictures/IMG_"));
        // An OK result with no data means the photo was taken, so the camera's output uri is
        // delivered.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra("output"), answer[0][0]);

        chrome.onShowFileChooser(web, callback, params);
        chooser = shadowOf(page).getNextStartedActivityForResult();
        // A cancelled chooser delivers null to the page's callback.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }
}
