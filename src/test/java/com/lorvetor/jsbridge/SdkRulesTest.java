/*
 * Checks the pieces the SDK's jobs rest on, each against a local server or fixed input: the http
 * client's headers, gzip handling and 403 retries, the JSON parsers that turn broken or
 * undecryptable answers into null, the AES key the scene-config parser decrypts with, and the MD5
 * check on downloaded files. Each test starts from SdkHarness.init(null), which resets the remote
 * config to the backend's AES key with no hosts, so a key one test changes does not carry into the
 * next.
 */
package com.lorvetor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.jsbridge.CryptoHelper;
import app.jsbridge.GsonHelper;
import app.jsbridge.HttpClient;

import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.model.ResInfo;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jsbridge.backend.JsBridgeBackend;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the SDK's jobs: its http client, its parsers and its checks. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Bound in start to the loopback address on port 0, so each test gets a free port; shut down
     * after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        SdkHarness.init(null);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * One GET of /x on the local server, returning the body text, or null when a 403 is not
     * retried; handleForbidden decides whether a 403 is tried again.
     */
    private String get(boolean handleForbidden) throws Exception {
        return HttpClient.request(HttpClient.INSTANCE, server.url("/x").toString(), null, null, handleForbidden, 4).value;
    }

    @Test
    public void requestsCarryAUserAgentAndGzipBodiesAreInflated() throws Exception {
        // The body is gzip-compressed by hand and labelled with Content-Encoding, so getting the
        // plain JSON back shows the client inflates it.
        Buffer gzipped = new Buffer();
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("{\"ok\":true}");
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));

        assertEquals("{\"ok\":true}", get(false));
        RecordedRequest request = server.takeRequest();
        assertFalse(request.getHeader("User-Agent").isEmpty());
        assertEquals("gzip", request.getHeader("Accept-Encoding"));
    }

    @Test
    public void forbiddenAnswersAreRetriedOnlyWhenAsked() throws Exception {
        // Two 403s, then a body: with retries on, the third request succeeds and the count reaches
        // 3; with retries off, a single further 403 ends at null and the count is 4.
        server.enqueue(new MockResponse().setResponseCode(403));
        server.enqueue(new MockResponse().setResponseCode(403));
        server.enqueue(new MockResponse().setBody("third time"));
        assertEquals("third time", get(true));
        assertEquals(3, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(403));
        assertNull(get(false));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void parseFailuresGiveNull() {
        assertNull(GsonHelper.INSTANCE.fromJson("{broken", ResInfo.class));
        assertNull(GsonHelper.ResInfoDeserializer.INSTANCE.parseResInfoString("{\"status\":1}"));
        assertNull(GsonHelper.ResInfoDeserializer.INSTANCE.parseResInfoString("{\"status\":1,\"msg\":\"ok\",\"data\":\"not encrypted\"}"));
        assertNull(GsonHelper.SceneConfigInfoDeserializer.gson.fromJson("{\"status\":1,\"msg\":\"ok\",\"data\":\"AAAA\"}", SceneConfigInfo.class));
        assertNull(CryptoHelper.INSTANCE.decryptAes("not base64 aes"));
    }

    @Test
    public void sceneConfigDataIsDecryptedAndAbsentDataGivesNoList() {
        // Encrypted with the backend's key, which init set as the app's AES key.
        String encrypted = JsBridgeBackend.encrypt("[{\"scene_id\":\"main\",\"popup_id\":[\"p1\",\"p2\"]}]");
        SceneConfigInfo info = GsonHelper.SceneConfigInfoDeserializer.gson.fromJson(
                "{\"status\":1,\"msg\":\"ok\",\"data\":\"" + encrypted + "\"}", SceneConfigInfo.class);
        assertEquals(2, info.getData().get(0).getPopupIds().size());
        // A status-0 answer with no data field still parses; only its list is null.
        assertNull(GsonHelper.SceneConfigInfoDeserializer.gson.fromJson("{\"status\":0,\"msg\":\"none\"}", SceneConfigInfo.class).getData());

        // the key is the one the app set, not one of the SDK's own
        JsRemoteConfig.Builder otherKey = new JsRemoteConfig.Builder();
        otherKey.setAesKey("ANOTHER_16B_KEY!");
        // Keeps the current bridge config and swaps only the key; the next test's init sets the
        // backend key back.
        JsKit.INSTANCE.init(JsKit.INSTANCE.getBridgeConfig(), otherKey.build());
        assertNull(GsonHelper.SceneConfigInfoDeserializer.gson.fromJson("{\"status\":1,\"msg\":\"ok\",\"data\":\"" + encrypted + "\"}", SceneConfigInfo.class));
    }

    @Test
    public void md5IsCheckedWithoutCaseAndAMissingFileFails() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The uppercase digest of the written bytes matches, so the comparison ignores case; a
        // different digest fails, and a file that doesn't exist gives false instead of throwing.
        assertTrue(CryptoHelper.INSTANCE.verifyMd5("900150983CD24FB0D6963F7D28E17F72", file));
        assertFalse(CryptoHelper.INSTANCE.verifyMd5("00000000000000000000000000000000", file));
        assertFalse(CryptoHelper.INSTANCE.verifyMd5("900150983cd24fb0d6963f7d28e17f72", new File(folder.getRoot(), "missing")));
    }
}
