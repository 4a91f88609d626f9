/*
 * Drives startShareView against a local backend that serves a scene list and the files in a
 * temporary folder, and checks the code each call returns: 1 while the scene config or page is
 * still being fetched, 2 for a scene whose popup list is empty, and 0 once the overlay is shown
 * from cached files. Background fetches are waited on through SdkHarness.await, which pumps the
 * main looper until the cached config, the files on disk or the backend's request count show the
 * work is done.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.lorvetor.jsbridge.sharepopup.ShareScene;

import app.jsbridge.ShareConfigFetcher;
import app.jsbridge.ShareIndexCache;
import app.jsbridge.WebViewContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jsbridge.backend.JsBridgeBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {
    static final String OPEN_SCENE = "[{\"scene_id\":\"main\",\"popup_id\":[\"p1\"]}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JsBridgeBackend backend;
    private final SdkHarness sdk = new SdkHarness();
    private File sceneConfigFile;

    @Before
    public void startBackend() throws Exception {
        // Port 0 picks a free port; the folder is what the backend serves, so tests add pages and
        // resources by writing into it.
        backend = new JsBridgeBackend(0, folder.getRoot(), OPEN_SCENE).start();
        SdkHarness.init(backend.url());
        // Where the fetched scene list is written to disk, inside the folder init emptied.
        sceneConfigFile = new File(SdkHarness.filesDir("sh_config"), "scene_config");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The overlay counts as shown when a WebViewContainer is the topmost child of the host's
     * content view.
     */
    private boolean overlayShown() {
        ViewGroup content = sdk.host.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1) instanceof WebViewContainer;
    }

    @Test
    public void withoutASceneConfigItIsFetchedAndKept() throws Exception {
        // With no cached scene config the call answers 1 and starts a fetch, which fills both the
        // in-memory cache and the scene_config file.
        assertEquals(1, sdk.builder("").startShareView(ShareScene.MAIN));

        SdkHarness.await(() -> ShareConfigFetcher.cachedSceneConfig != null && sceneConfigFile.exists());
        assertEquals("main", ShareConfigFetcher.cachedSceneConfig.getData().get(0).getSceneId());
        assertTrue(new String(Files.readAllBytes(sceneConfigFile.toPath()), StandardCharsets.UTF_8).contains("\"p1\""));
    }

    @Test
    public void aClosedSceneAnswers2AndRefetches() throws Exception {
        backend.setSceneList("[{\"scene_id\":\"main\",\"popup_id\":[]}]");
        sdk.builder("").startShareView(ShareScene.MAIN);
        SdkHarness.await(() -> ShareConfigFetcher.cachedSceneConfig != null);
        // Counted after the first fetch, so a later rise shows that the second call, finding the
        // scene closed, asked for the list again.
        int requests = backend.sceneConfigRequests();

        assertEquals(2, sdk.builder("").startShareView(ShareScene.MAIN));
        SdkHarness.await(() -> backend.sceneConfigRequests() > requests);
    }

    @Test
    public void anOpenSceneIsPreloadedThenShownFromTheCache() throws Exception {
        write("fissionPopup/main", "<html>share</html>");
        // A zip holding one script, and a resinfo.json pointing at it with the zip's own MD5, so
        // the resource download passes its check.
        byte[] zip = OfflineResourcesTest.zip("source/app.js", "var a = 1;");
        Files.write(new File(folder.getRoot(), "res.zip").toPath(), zip);
        write("resinfo.json", OfflineResourcesTest.resInfo(backend.url() + "/res.zip", OfflineResourcesTest.md5(zip), 1));
        sdk.builder("").startShareView(ShareScene.MAIN);
        SdkHarness.await(() -> ShareConfigFetcher.cachedSceneConfig != null);

        assertEquals(1, sdk.builder("").startShareView(ShareScene.MAIN));
        String shareUrl = backend.url() + "/fissionPopup/main";
        File index = new File(ShareIndexCache.INSTANCE.indexFilePath(shareUrl));
        // The second call answers 1 and preloads in the background: the page goes to sh_web_index,
        // the resource info to sh_web_res, and the cache is switched on.
        SdkHarness.await(() -> index.exists() && new File(SdkHarness.filesDir("sh_web_res"), "resinfo").exists() && JsKit.INSTANCE.isUseCache());
        assertEquals(SdkHarness.filesDir("sh_web_index"), index.getParentFile());
        assertEquals("<html>share</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

        // With the page and resources cached, the call answers 0 and adds the overlay.
        assertEquals(0, sdk.builder("").startShareView(ShareScene.MAIN));
        assertTrue(overlayShown());
    }

    @Test
    public void debugShareViewAlwaysOpens() {
        // Skips the scene config and the cache: the given url loads straight into the overlay's
        // web view.
        assertEquals(0, sdk.builder("").debugShareView("https://pages.test/share.html"));
        assertTrue(overlayShown());
        ViewGroup content = sdk.host.findViewById(android.R.id.content);
        WebViewContainer container = (WebViewContainer) content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://pages.test/share.html", shadowOf((android.webkit.WebView) container.getChildAt(0)).getLastLoadedUrl());
    }
}
