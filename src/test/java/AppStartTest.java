import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.BaseApplication;
import org.cocos2dx.lib.EngineEvents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartLaunchesTheAppAndPerformsAScript() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart start = new AppStart(new PrintStream(printed, true, "UTF-8"));
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertTrue(BaseActivity.Instance != null && !BaseActivity.Instance.isFinishing());

        start.perform("call com.cocos.game.fcm.FCMWrapper.sendAction [\"open\", \"m-1\"]");
        start.perform("call com.valdanix.wrapper.PermissionWrapper.isPermissionGranted [\"android.permission.CAMERA\"]");
        start.perform("open https://pages.example.com/index.html");
        start.perform("loaded");
        start.perform("page publicEvent {\"a\":1} 3");
        start.perform("call com.valdanix.image.picker.AvatarWrapper.selectFromGallery [200, 200, 80, false]");
        start.perform("permissions 112 denied");

        String out = printed.toString(StandardCharsets.UTF_8.name());
        assertEquals("m-1", EngineEvents.last("CloudMessagingWrapper.SendEvent").getString("message_id"));
        assertTrue(out, out.contains("returned: false"));
        assertTrue(out, out.contains("intent: #Intent;component=com.lorvetor.jsbridge/.view.JSWebViewActivity"));
        assertTrue(out, out.contains("callback: 1004 page loaded finish"));
        assertTrue(out, out.contains("callback: 1003 {\"a\":1}"));
        assertTrue(out, out.contains("permissions asked 112: "));
        assertEquals("", EngineEvents.last("AvatarSelectEvent.OnSelectResponse").getString("uri"));
    }
}
