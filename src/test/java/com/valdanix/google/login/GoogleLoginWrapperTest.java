/*
 * Drives GoogleLoginWrapper's sign-in through a BaseActivity: login starts the sign-in screen with
 * request code 100, the result comes back through the activity, and the wrapper answers with
 * GoogleLoginEvent events. The account from a successful sign-in is kept, so a later login answers
 * from it without a screen until logOut clears it.
 */
package com.valdanix.google.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
public class GoogleLoginWrapperTest {
    private BaseActivity activity;

    @Before
    public void launch() {
        // Clears any account a previous test kept before the activity is built, so each test's
        // first login starts the screen.
        GoogleLoginWrapper.onDestroy();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** The sign-in screen the wrapper started answers with these extras (or none). */
    private JSONObject signIn(int resultCode, Intent answer) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, resultCode, answer);
        // The answer is read right after the result with no idling, so it is sent while the result
        // is handled.
        return EngineEvents.last("GoogleLoginEvent.OnLoginResponse");
    }

    private static Intent account(String photo) {
        return new Intent().putExtra("id", "g-7").putExtra("display_name", "Ann").putExtra("email", "ann@example.com")
                .putExtra("id_token", "id-tok").putExtra("server_auth_code", "auth-code").putExtra("photo_url", photo);
    }

    @Test
    public void loginAsksTheSignInScreenThenRemembersTheAccount() throws Exception {
        GoogleLoginWrapper.login();
        JSONObject answer = signIn(Activity.RESULT_OK, account("https://img.example.com/ann.png"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("g-7", answer.getString("user_id"));
        assertEquals("Ann", answer.getString("user_name"));
        assertEquals("ann@example.com", answer.getString("user_email"));
        assertEquals("id-tok", answer.getString("id_token"));
        assertEquals("auth-code", answer.getString("auth_code"));
        assertEquals("https://img.example.com/ann.png", answer.getString("user_icon"));

        int before = EngineEvents.count();
        GoogleLoginWrapper.login();
        // No screen is started and exactly one event is added, holding the kept account.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(before + 1, EngineEvents.count());
        assertEquals("g-7", EngineEvents.last("GoogleLoginEvent.OnLoginResponse").getString("user_id"));

        GoogleLoginWrapper.logOut();
        // The sign-out answer comes only after the main looper runs; the next login must start the
        // screen again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, EngineEvents.last("GoogleLoginEvent.OnSignOutResponse").getInt("code"));
        GoogleLoginWrapper.login();
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aCancelledSignInAnswersCode1AndAFailedOneCode2() throws Exception {
        GoogleLoginWrapper.login();
        JSONObject cancelled = signIn(Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.getInt("code"));
        // A cancel carries no err_msg at all.
        assertFalse(cancelled.has("err_msg"));

        GoogleLoginWrapper.login();
        JSONObject failed = signIn(Activity.RESULT_OK, new Intent().putExtra("status_code", 7).putExtra("status_message", "network"));
        assertEquals(2, failed.getInt("code"));
        // err_msg joins the status code and the status message with a colon and a space.
        assertEquals("7: network", failed.getString("err_msg"));
    }

    @Test
    public void onlyHttpIconsArePassedOnAndLogOutBeforeLoginDoesNothing() throws Exception {
        int before = EngineEvents.count();
        GoogleLoginWrapper.logOut();
        shadowOf(Looper.getMainLooper()).idle();
        // With no account kept, logOut adds no event, even after idling.
        assertEquals(before, EngineEvents.count());

        GoogleLoginWrapper.login();
        // A file url is not passed on: user_icon is empty, while an https url is kept as given.
        assertEquals("", signIn(Activity.RESULT_OK, account("file:///sdcard/ann.png")).getString("user_icon"));
    }
}
