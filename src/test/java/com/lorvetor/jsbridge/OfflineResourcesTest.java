/*
 * Serves offline web resources from a local JsBridgeBackend that reads files from a temporary
 * folder. Each test writes a zip and its resource info there and lets WebResourceLoader fetch
 * them. The download lands in the SDK's sh_web_res directory, and OfflineResourceClient then
 * answers intercepted requests from it. The tests cover these cases: plain and encrypted resource
 * info, a zip whose MD5 does not match, a cache flag set without a zip, and a cached share page
 * matched by its exact URL.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.jsbridge.GsonHelper;
import app.jsbridge.OfflineResourceClient;
import app.jsbridge.ShareIndexCache;
import app.jsbridge.WebResourceLoader;

import com.lorvetor.jsbridge.model.ResInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jsbridge.backend.JsBridgeBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineResourcesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JsBridgeBackend backend;
    private File resDir;

    /**
     * The arguments alternate between an entry name and its text, so ("a.js", "x") makes one
     * entry; an odd count fails at i + 1.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Builds a single zip entry with id 1, the given URL, MD5 and cache flag; every test here
     * passes cache 1.
     */
    static String resInfoData(String url, String md5, int cache) {
        return "[{\"cache\":" + cache + ",\"id\":1,\"md5\":\"" + md5 + "\",\"url\":\"" + url + "\",\"utype\":\"zip\"}]";
    }

    static String resInfo(String url, String md5, int cache) {
        // The unencrypted envelope has status 1 and lasttime 5, with the entry list as the data
        // field.
        return "{\"status\":1,\"msg\":\"ok\",\"lasttime\":5,\"data\":" + resInfoData(url, md5, cache) + "}";
    }

    /**
     * A main-frame GET with no headers; only the URL differs between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Before
    public void startBackend() throws Exception {
        // The backend serves files from the temporary folder, and SDK init is pointed at its
        // address.
        backend = new JsBridgeBackend(0, folder.getRoot(), ShareViewTest.OPEN_SCENE).start();
        SdkHarness.init(backend.url());
        // The directory where the SDK keeps resfile.zip and the resinfo file.
        resDir = SdkHarness.filesDir("sh_web_res");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void serve(String path, byte[] data) throws Exception {
        // Places the bytes at this path in the backend's folder, where the next fetch will read
        // them.
        Files.write(new File(folder.getRoot(), path).toPath(), data);
    }

    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Serves the zip and its resource info, and has the SDK load them. */
    private void load(byte[] zip) throws Exception {
        serve("res.zip", zip);
        serve("resinfo.json", resInfo(backend.url() + "/res.zip", md5(zip), 1).getBytes(StandardCharsets.UTF_8));
        new WebResourceLoader().loadResources(backend.url() + "/resinfo.json");
        // Loading runs off the calling thread, so this waits until both the saved info file and
        // the cache flag show up.
        SdkHarness.await(() -> new File(resDir, "resinfo").exists() && JsKit.INSTANCE.isUseCache());
    }

    @Test
    public void resourcesAreDownloadedCheckedAndServed() throws Exception {
        load(zip("source/app.js", "var a = 1;", "source/app.css", "a{}", "source/logo.png", "png", "source/page.html", "<p>"));
        // The downloaded zip is kept as resfile.zip.
        assertTrue(new File(resDir, "resfile.zip").exists());

        OfflineResourceClient client = new OfflineResourceClient();
        // A request for /app.js is answered from source/app.js in the zip, with the MIME type
        // taken from the extension.
        WebResourceResponse js = client.shouldInterceptRequest(null, request("https://pages.test/app.js"));
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("var a = 1;", read(js));
        assertEquals("text/css", client.shouldInterceptRequest(null, request("https://pages.test/app.css")).getMimeType());
        assertEquals("image/png", client.shouldInterceptRequest(null, request("https://pages.test/logo.png")).getMimeType());
        // HTML in the zip is not served from it, and a name missing from the zip gives null, which
        // leaves the request to the network.
        assertNull(client.shouldInterceptRequest(null, request("https://pages.test/page.html")));
        assertNull(client.shouldInterceptRequest(null, request("https://pages.test/missing.js")));
    }

    @Test
    public void aCachingResourceInfoWithoutItsZipServesNothing() {
        // Setting the info directly, with an MD5 of "00" and no zip downloaded, turns caching on
        // but leaves nothing to serve.
        JsKit.INSTANCE.setResInfo$jsbridge_app(GsonHelper.INSTANCE.fromJson(resInfo("https://res.test/res.zip", "00", 1), ResInfo.class));
        assertTrue(JsKit.INSTANCE.isUseCache());
        assertNull(new OfflineResourceClient().shouldInterceptRequest(null, request("https://pages.test/app.js")));
    }

    @Test
    public void encryptedResourceInfoIsReadToo() throws Exception {
        byte[] zip = zip("source/app.js", "var b = 2;");
        serve("res.zip", zip);
        // Here the data field is an encrypted string rather than a JSON array, and lasttime is 6.
        String data = JsBridgeBackend.encrypt(resInfoData(backend.url() + "/res.zip", md5(zip), 1));
        serve("resinfo.json", ("{\"status\":1,\"msg\":\"ok\",\"lasttime\":6,\"data\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8));

        new WebResourceLoader().loadResources(backend.url() + "/resinfo.json");

        SdkHarness.await(() -> new File(resDir, "resinfo").exists() && JsKit.INSTANCE.isUseCache());
        assertEquals("var b = 2;", read(new OfflineResourceClient().shouldInterceptRequest(null, request("https://pages.test/app.js"))));
    }

    @Test
    public void aZipWithTheWrongMd5IsNotKept() throws Exception {
        byte[] zip = zip("source/app.js", "var c = 3;");
        serve("res.zip", zip);
        // The advertised MD5 is that of a different byte, so it can never match the served zip.
        serve("resinfo.json", resInfo(backend.url() + "/res.zip", md5(new byte[]{1}), 1).getBytes(StandardCharsets.UTF_8));
        File download = new File(resDir, "resfile.zip.download");

        new WebResourceLoader().loadResources(backend.url() + "/resinfo.json");

        // Waits until the partial download reaches the zip's full size, then pauses so the MD5
        // check has run before the files are examined.
        SdkHarness.await(() -> download.length() == zip.length);
        Thread.sleep(500);
        // After the mismatch, neither the final zip nor the resinfo file is written.
        assertFalse(new File(resDir, "resfile.zip").exists());
        assertFalse(new File(resDir, "resinfo").exists());
    }

    @Test
    public void aCachedSharePageIsServedForItsExactSceneUrl() throws Exception {
        load(zip("source/app.js", "var d = 4;"));
        String shareUrl = backend.url() + "/fissionPopup/main";
        // The page's HTML is written where ShareIndexCache looks for this share URL's index.
        File index = new File(ShareIndexCache.INSTANCE.indexFilePath(shareUrl));
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html>cached</html>".getBytes(StandardCharsets.UTF_8));

        WebResourceResponse page = new OfflineResourceClient().shouldInterceptRequest(null, request(shareUrl));

        assertEquals("text/html", page.getMimeType());
        assertEquals("<html>cached</html>", read(page));
        // Adding a query string changes the URL, so the cached page no longer matches.
        assertNull(new OfflineResourceClient().shouldInterceptRequest(null, request(shareUrl + "?x=1")));
    }
}
