/*
 * Drives FacebookLoginWrapper through a BaseActivity: login starts the login screen for a result,
 * the result comes back through BaseActivity, and the wrapper answers the engine with
 * FacebookLoginEvent events. The tests cover a first login, which ends only after the me request
 * runs on the main looper, a login while the session is still valid, which answers at once, cancel
 * and error results, and results that arrive after unregister.
 */
package com.valdanix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.lib.EngineEvents;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginWrapperTest {
    private BaseActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // register hooks the wrapper to activity results, and logOut clears any session a previous
        // test left, so each test's first login shows the login screen.
        FacebookLoginWrapper.register();
        FacebookLoginWrapper.logOut();
    }

    /** login(), then the login screen answers (through BaseActivity) with this result. */
    private JSONObject login(int resultCode, Intent answer) {
        FacebookLoginWrapper.login();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.REQUEST_CODE, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, resultCode, answer);
        // The answer is sent only after work posted to the main looper, the me request, has run.
        shadowOf(Looper.getMainLooper()).idle();
        return EngineEvents.last("FacebookLoginEvent.OnLoginResponse");
    }

    private static Intent user(String id) {
        return new Intent().putExtra("access_token", "fb-tok").putExtra("user_id", id).putExtra("user_name", "Bob")
                .putExtra("user_email", "bob@example.com").putExtra("picture_url", "https://pic.example.com/bob.jpg");
    }

    @Test
    public void loginEndsAfterTheMeRequestAndAValidSessionAnswersAtOnce() throws Exception {
        JSONObject answer = login(Activity.RESULT_OK, user("fb-9"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("fb-tok", answer.getString("access_token"));
        assertEquals("fb-9", answer.getString("user_id"));
        assertEquals("Bob", answer.getString("user_name"));
        assertEquals("bob@example.com", answer.getString("user_email"));
        // On the first login the icon is built from the user id, not taken from picture_url.
        assertEquals("http://graph.facebook.com/fb-9/picture?type=large", answer.getString("user_icon"));

        // The session is still valid, so no screen is started and the answer comes at once, here
        // with the picture url from the extras sized to 150 and an empty email.
        FacebookLoginWrapper.login();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        JSONObject again = EngineEvents.last("FacebookLoginEvent.OnLoginResponse");
        assertEquals("https://pic.example.com/bob.jpg?width=150&height=150", again.getString("user_icon"));
        assertEquals("", again.getString("user_email"));

        FacebookLoginWrapper.logOut();
        assertEquals(0, EngineEvents.last("FacebookLoginEvent.OnSignOutResponse").getInt("code"));
    }

    @Test
    public void cancelErrorAndGraphErrorAreReported() throws Exception {
        assertEquals(1, login(Activity.RESULT_CANCELED, null).getInt("code"));

        JSONObject error = login(Activity.RESULT_OK, new Intent().putExtra("error", "app not set up"));
        assertEquals(2, error.getInt("code"));
        assertEquals("app not set up", error.getString("err_msg"));

        // A null user id makes the me request fail, which is reported as code 2 with the graph
        // error message.
        JSONObject graphError = login(Activity.RESULT_OK, user(null));
        assertEquals(2, graphError.getInt("code"));
        assertEquals("Invalid OAuth access token.", graphError.getString("err_msg"));
    }

    @Test
    public void afterUnregisterResultsAreNoLongerHandled() {
        FacebookLoginWrapper.unregister();
        FacebookLoginWrapper.login();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // After unregister the result is still delivered to the activity, but no event is added.
        int before = EngineEvents.count();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, EngineEvents.count());
    }
}
