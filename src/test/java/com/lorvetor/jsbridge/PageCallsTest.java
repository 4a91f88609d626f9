/*
 * Sends bridge calls to an opened page through SdkHarness.pageCalls and checks each call's
 * effects. The checks cover the answer script the page gets back, the results reported to the
 * host, and Android side effects such as the clipboard, started activities, the back button's
 * layout and permission requests. A fresh page is opened before each test.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvetor.jsbridge.view.JSWebView;
import com.lorvetor.jsbridge.view.JSWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private final SdkHarness sdk = new SdkHarness();
    private JSWebViewActivity page;
    private JSWebView web;

    @Before
    public void openPage() {
        SdkHarness.init(null);
        sdk.builder("https://pages.test/index.html").startWebView();
        page = sdk.openedPage().get();
        web = SdkHarness.webView(page);
    }

    /**
     * Builds the expected script; data is inserted as raw JSON, so objects are passed already
     * serialised.
     */
    private static String answer(String name, String data, int eventId) {
        return "javascript:onAppFunctionCallback('{\"name\":\"" + name + "\",\"data\":" + data + ",\"eventId\":" + eventId + "}')";
    }

    @Test
    public void copyClipboardCopiesAndAnswers() {
        // The arguments are the web view, the call name, the call's data string and the event id
        // to answer with.
        SdkHarness.pageCalls(web, "copyClipboard", "{\"copyStr\":\"code-42\"}", 5);

        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(answer("copyClipboardResponse", "{\"result\":true}", 5), SdkHarness.lastScript(web));
        // The host is told 1006 along with the copied text.
        assertEquals(Collections.singletonList("1006 code-42"), sdk.results);
    }

    @Test
    public void badJsonAndUnknownNamesOnlyLog() {
        // Malformed data and an unknown call name are both dropped: nothing is sent to the page or
        // reported to the host.
        SdkHarness.pageCalls(web, "copyClipboard", "not json", 5);
        SdkHarness.pageCalls(web, "noSuchCall", "{}", 6);
        assertNull(SdkHarness.lastScript(web));
        assertTrue(sdk.results.isEmpty());
    }

    @Test
    public void queryAppInstallTellsInstalledApps() {
        // For this call the data is a bare package name, not JSON; the test's own package counts
        // as installed.
        SdkHarness.pageCalls(web, "queryAppInstall", page.getPackageName(), 1);
        assertEquals(answer("queryAppInstallResponse", "{\"package_name\":\"" + page.getPackageName() + "\",\"installed\":true}", 1),
                SdkHarness.lastScript(web));

        SdkHarness.pageCalls(web, "queryAppInstall", "com.not.installed", 2);
        assertEquals(answer("queryAppInstallResponse", "{\"package_name\":\"com.not.installed\",\"installed\":false}", 2),
                SdkHarness.lastScript(web));
    }

    @Test
    public void shareAppSendsTheUrlToTheFirstMatchingApp() {
        // Registers an activity that takes plain-text ACTION_SEND in com.whatsapp, so the share
        // can resolve to it.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);

        SdkHarness.pageCalls(web, "shareApp", "{\"package_name\":\"com.whatsapp\",\"share_url\":\"https://s.test/x\"}", 3);

        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("https://s.test/x", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The host is told 1005 with "wa".
        assertEquals(Collections.singletonList("1005 wa"), sdk.results);

        // Once the bridge's activity reference is cleared, the same share starts nothing.
        web.jsContext.activityRef = new WeakReference<>(null);
        SdkHarness.pageCalls(web, "shareApp", "{\"package_name\":\"com.whatsapp\",\"share_url\":\"https://s.test/y\"}", 4);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void backBtnVisibilityShowsHidesAndMovesTheButton() {
        View back = page.findViewById(R.id.backBtn);
        // visible false hides the button entirely (GONE).
        SdkHarness.pageCalls(web, "backBtnVisibility", "{\"visible\":false,\"gravity\":0}", 1);
        assertEquals(View.GONE, back.getVisibility());

        SdkHarness.pageCalls(web, "backBtnVisibility", "{\"visible\":true,\"gravity\":1}", 2);
        assertEquals(View.VISIBLE, back.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) back.getLayoutParams();
        // laid out left to right, the end edge is the right edge
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_END) | params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        // A scaleX of -1 mirrors the button for its new side.
        assertEquals(-1f, back.getScaleX(), 0f);
    }

    @Test
    public void requestPermissionAsksTheSystemAndAnswersWithTheOutcome() {
        SdkHarness.pageCalls(web, "requestPermission", "{\"permissionName\":[\"" + Manifest.permission.CAMERA + "\"]}", 8);
        // The request uses code 1002, and no answer is sent until the result comes back.
        assertEquals(1002, shadowOf(page).getLastRequestedPermission().requestCode);
        assertNull(SdkHarness.lastScript(web));

        page.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        SdkHarness.idle();
        // A denied result is answered with 2.
        assertEquals(answer("requestPermissionResponse", "{\"result\":2}", 8), SdkHarness.lastScript(web));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SdkHarness.pageCalls(web, "requestPermission", "{\"permissionName\":[\"" + Manifest.permission.CAMERA + "\"]}", 9);
        // With the permission already granted, the answer 0 comes at once, without any result
        // callback.
        assertEquals(answer("requestPermissionResponse", "{\"result\":0}", 9), SdkHarness.lastScript(web));
    }

    @Test
    public void publicEventAndClosePageReachTheHost() {
        SdkHarness.pageCalls(web, "publicEvent", "{\"score\":3}", 4);
        // publicEvent passes its data to the host unchanged, under code 1003.
        assertEquals(Collections.singletonList("1003 {\"score\":3}"), sdk.results);

        SdkHarness.pageCalls(web, "closePage", "", 5);
        assertEquals("1001 closePage", sdk.results.get(1));
        // closePage reports 1001 and finishes the page activity.
        assertTrue(page.isFinishing());
    }
}
