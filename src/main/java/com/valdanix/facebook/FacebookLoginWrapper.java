/*
 * Runs Facebook login for the script layer and reports each outcome as a JSON event through
 * JsApi.callBackEvent. register must run first: it creates the shared CallbackManager, attaches
 * the login callback to LoginManager and initializes the share helper, and the host activity then
 * passes its results through onActivityResult. login either reuses a still valid token and profile
 * or starts the SDK login flow, whose success leads to a Graph "me" request that ends in
 * callBackSuccess. Login responses use code 0 for success, 1 for cancel and 2 for failure, and
 * logOut sends code 0 on a separate sign-out event.
 */
package com.valdanix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.facebook.AccessToken;
import app.core.AppContext;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

@Keep
public class FacebookLoginWrapper {

    /**
     * Set in register and used by onActivityResult and unregister; onActivityResult dereferences
     * it directly, so register must run before any activity result arrives.
     */
    private static CallbackManager mCallbackManager;

    public static void register() {
        mCallbackManager = CallbackManager.Factory.create();
        AppContext.init(Cocos2dxActivity.getContext());
        LoginManager.getInstance().registerCallback(
                mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful SDK login is not reported yet; the profile fetch finishes
                        // the flow and sends the success event.
                        fetchProfile(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        notifyCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        notifyFailed(error.getMessage());
                    }
                });
        FacebookShareLinkWrapper.init();
    }

    public static void unregister() {
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the CallbackManager is what hands the SDK login result to the callback
        // registered in register; without it that callback is not reached.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        FacebookShareLinkWrapper.handleActivityResult(requestCode, resultCode, data);
    }

    static void notifyCancel() {
        callBackCancel();
    }

    static void notifyFailed(String errMsg) {
        callBackFailed(errMsg);
    }

    static void notifySuccess(String accessToken, String userId, String userName, String userIcon, String email) {
        callBackSuccess(accessToken, userId, userName, userIcon, email);
    }

    private static void callBackCancel(){
        JsApi.callBackEvent(
                "FacebookLoginEvent.OnLoginResponse",
                Json.newObject()
                        .put("code", 1)
                        .build());
    }

    private static void callBackFailed(String errMsg){
        JsApi.callBackEvent(
                "FacebookLoginEvent.OnLoginResponse",
                Json.newObject()
                        .put("code", 2)
                        .put("err_msg", errMsg)
                        .build());
    }

    private static void callBackLogOut() {
        JsApi.callBackEvent(
            "FacebookLoginEvent.OnSignOutResponse",
            Json.newObject()
                    .put("code", 0)
                    .build());
    }

    /**
     * Null fields become empty strings, so the script side receives every key as a string; for
     * example, the cached-session path in login passes a null email, which arrives as "".
     */
    private static void callBackSuccess(String accessToken, String userId, String userName, String userIcon, String userEmail){
        JsApi.callBackEvent(
                "FacebookLoginEvent.OnLoginResponse",
                Json.newObject()
                        .put("code", 0)
                        .put("access_token", (accessToken == null ? "" : accessToken))
                        .put("user_id", (userId == null ? "" : userId))
                        .put("user_name", (userName == null ? "" : userName))
                        .put("user_icon", (userIcon == null ? "" : userIcon))
                        .put("user_email", (userEmail == null ? "" : userEmail))
                        .build());
    }

    static void fetchProfile(AccessToken accessToken) {
        newMeRequest(accessToken);
    }

    @Keep
    public static void logOut() {
        LoginManager.getInstance().logOut();
        callBackLogOut();
    }

    @Keep
    public static void login() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // A new login is needed when there is no token, the token has expired, or no cached
        // Profile exists; the SDK context is cast to Activity, so SDKWrapper must hold an Activity
        // at this point.
        if (token == null || token.isExpired() || profile == null) {
            LoginManager.getInstance().logInWithReadPermissions(
                    (Activity) SDKWrapper.getInstance().getContext(),
                    Arrays.asList("public_profile"));
        } else {
            // Reuse the still valid session; only http(s) picture URIs are reported
            String icon = "";
            try {
                Uri uri = profile.getProfilePictureUri(150, 150);
                String scheme = uri.getScheme();
                if (scheme != null && !TextUtils.isEmpty(scheme) && scheme.startsWith("http")) {
                    icon = uri.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Email is null here because Profile carries none, and callBackSuccess turns it into
            // an empty string.
            callBackSuccess(token.getToken(), profile.getId(), profile.getName(), icon, null);
        }
    }

    private static void newMeRequest(final AccessToken accessToken) {
        // The callback runs when the asynchronous request completes, and a Graph error is reported
        // as a failure with code 2.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            notifyFailed(error.getErrorMessage());
                        } else {
                            // optString yields an empty string for a missing field, so a user
                            // without an email in the response is reported with an empty email.
                            String userId = object.optString("id");
                            String userName = object.optString("name");
                            String userEmail = object.optString("email");
                            // The icon URL is built from the user id, not read from the picture
                            // field in the response.
                            String icon = String.format("http://graph.facebook.com/%s/picture?type=large", userId);
                            notifySuccess(accessToken.getToken(), userId, userName, icon, userEmail);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
