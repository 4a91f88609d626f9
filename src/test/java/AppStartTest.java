/*
 * Drives an AppStart, whose output goes to a captured UTF-8 stream, through one-line text commands
 * whose first word picks the step: call, open, loaded, page, permissions, chooser, result or
 * service. Each test then checks the printed text, the payloads recorded in EngineEvents and the
 * Logger tag in ShadowLog. EngineEvents keeps history across commands, so the checks read the
 * latest payload by name or compare counts taken before and after a step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.valdanix.facebook.FacebookShareLinkWrapperTest;
import com.valdanix.image.picker.AvatarWrapperTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.BaseApplication;
import org.cocos2dx.lib.EngineEvents;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Every test here runs with AppStart.MediaStoreImages installed as a Robolectric shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.MediaStoreImages.class)
public class AppStartTest {
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before each test, so file-provider roots that an earlier test left registered don't
        // carry over into this one.
        AvatarWrapperTest.forgetFileProviderRoots();
    }

    @Test
    public void theStartLaunchesTheAppAndPerformsAScript() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on and the charset matches the one used at the end to decode the buffer, so
        // every printed line can be read back as text.
        AppStart start = new AppStart(new PrintStream(printed, true, "UTF-8"));
        // Building the AppStart must leave a BaseApplication as the application and a live,
        // unfinished BaseActivity.Instance; the later commands rely on both.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertTrue(BaseActivity.Instance != null && !BaseActivity.Instance.isFinishing());

        // A call command names a class and static method, then gives its arguments as a JSON
        // array.
        start.perform("call com.cocos.game.fcm.FCMWrapper.sendAction [\"open\", \"m-1\"]");
        start.perform("call com.valdanix.wrapper.PermissionWrapper.isPermissionGranted [\"android.permission.CAMERA\"]");
        start.perform("open https://pages.example.com/index.html");
        start.perform("loaded");
        // A page command gives an event name, a JSON payload and a trailing event id; the id 14
        // given below reappears as eventId in the printed response.
        start.perform("page publicEvent {\"a\":1} 3");
        start.perform("page requestPermission {\"permissionName\":[\"android.permission.CAMERA\"]} 14");
        start.perform("permissions 1002 granted");
        start.perform("chooser image/*");
        // The -1 result code is Activity.RESULT_OK, and the JSON object supplies the extras of the
        // returned intent.
        start.perform("result 1001 -1 {\"data\":\"file:///sdcard/Pictures/cat.png\"}");
        start.perform("call com.valdanix.image.picker.AvatarWrapper.selectFromGallery [200, 200, 80, false]");
        // Request 112 is the permission prompt that selectFromGallery raises; denying it must
        // still yield an avatar answer, with an empty uri.
        start.perform("permissions 112 denied");

        String out = printed.toString(StandardCharsets.UTF_8.name());
        assertEquals("m-1", EngineEvents.last("CloudMessagingWrapper.SendEvent").getString("message_id"));
        assertTrue(out, out.contains("returned: false"));
        assertTrue(out, out.contains("intent: #Intent;component=com.lorvetor.jsbridge/.view.JSWebViewActivity"));
        assertTrue(out, out.contains("callback: 1004 page loaded finish"));
        assertTrue(out, out.contains("callback: 1003 {\"a\":1}"));
        // The permission answer echoes eventId 14 from the requestPermission page command, with
        // result 0.
        assertTrue(out, out.contains("{\"name\":\"requestPermissionResponse\",\"data\":{\"result\":0},\"eventId\":14}"));
        assertTrue(out, out.contains("page file chooser got: [file:///sdcard/Pictures/cat.png]"));
        assertTrue(out, out.contains("permissions asked 112: "));
        assertEquals("", EngineEvents.last("AvatarSelectEvent.OnSelectResponse").getString("uri"));
    }

    @Test
    public void theHostAnswersThroughAndroidsOwnPathsAndNoScriptPays() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart start = new AppStart(new PrintStream(printed, true, "UTF-8"));
        File picture = new File(FacebookShareLinkWrapperTest.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png")));
        String answer = "AvatarSelectEvent.OnSelectResponse";

        start.perform("call com.valdanix.image.picker.AvatarWrapper.selectFromGallery [200, 200, 80, false]");
        start.perform("permissions 112 denied");
        // The count taken here shows that a second gallery request adds no answer while its
        // permission prompt is still open.
        int answers = EngineEvents.all(answer).size();
        start.perform("call com.valdanix.image.picker.AvatarWrapper.selectFromGallery [200, 200, 80, false]");
        assertEquals(answers, EngineEvents.all(answer).size());
        start.perform("permissions 112 granted");
        // After the grant, the gallery result and then the crop result at request 125 complete the
        // flow; the crop output points at the PNG written above.
        start.perform("result 123 -1 {\"data\":\"content://media/external/images/media/3\"}");
        start.perform("result 125 -1 {\"output\":\"" + picture.getPath() + "\"}");
        // The answer's uri holds the cropped image as unwrapped Base64, not a path, so it is
        // decoded and must open as a bitmap 1 pixel wide.
        byte[] cropped = Base64.decode(EngineEvents.last(answer).getString("uri"), Base64.NO_WRAP);
        assertEquals(1, BitmapFactory.decodeByteArray(cropped, 0, cropped.length).getWidth());

        File text = new File(picture.getParent(), "note.txt");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // pauseBase64 on a text file must return an empty string, which is printed as "returned: "
        // followed directly by the newline.
        start.perform("call com.valdanix.facebook.FacebookShareLinkWrapper.pauseBase64 [\"" + text.getPath() + "\"]");
        start.perform("service com.cocos.game.fcm.AppFirebaseMessagingService com.google.firebase.messaging.NEW_TOKEN {\"token\":\"t-9\"}");
        String out = printed.toString(StandardCharsets.UTF_8.name());
        assertTrue(out, out.contains("returned: \n"));
        // The token message is the second-to-last Logger entry, because one more log line follows
        // it.
        assertEquals("FCM Refreshed token: t-9", ShadowLog.getLogsForTag("Logger").get(ShadowLog.getLogsForTag("Logger").size() - 2).msg);
        try {
            // Scripts must not reach billing: this call has to throw IllegalArgumentException
            // instead of running.
            start.perform("call com.android.billingclient.api.BillingClient.payNextPurchase []");
            fail("a script paid");
        } catch (IllegalArgumentException expected) {
        }
    }
}
