// Stand-in for the Facebook SDK's login manager (the Facebook SDK is not here): login starts the
// login screen for a result; its answer (the result's extras: access_token, user_id, user_name,
// user_email, picture_url, expires_in seconds, or error) makes the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "facebook.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        if (this.callbackManager == callbackManager) {
            this.callbackManager = null;
            this.callback = null;
        }
    }

    /**
     * Login opens whatever activity answers the action facebook.LOGIN and passes only the
     * permission list, whereas the SDK opens the Facebook app or a web login dialog.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> current;
        synchronized (this) {
            current = callback;
        }
        if (requestCode != REQUEST_CODE || current == null) {
            return false;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null && extras.getString("error") != null) {
            current.onError(new FacebookException(extras.getString("error")));
        } else if (resultCode != Activity.RESULT_OK) {
            current.onCancel();
        } else if (extras == null || extras.getString("access_token") == null) {
            current.onError(new FacebookException("login answered without an access token"));
        } else {
            String userId = extras.getString("user_id");
            Object expiresIn = extras.get("expires_in");
            // A missing or non-numeric expires_in gives a token that lasts one hour, whereas the
            // SDK takes the expiry from the login server's answer.
            long seconds = expiresIn instanceof Number ? ((Number) expiresIn).longValue() : 3600;
            AccessToken token = new AccessToken(extras.getString("access_token"), userId, System.currentTimeMillis() + seconds * 1000);
            JSONObject user = new JSONObject();
            try {
                user.put("id", userId).put("name", extras.getString("user_name"))
                        .put("email", extras.getString("user_email")).put("picture", extras.getString("picture_url"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (userId != null) {
                GraphRequest.putUser(token.getToken(), user);
            }
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(userId, extras.getString("user_name"), extras.getString("picture_url")));
            current.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
