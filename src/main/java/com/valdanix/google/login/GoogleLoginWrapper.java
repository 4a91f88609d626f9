/*
 * Bridges Google Sign-In to the JavaScript side and reports each outcome there as a JSON event.
 * login builds one sign-in client and keeps it in a static field; the client asks for email, an ID
 * token, a server auth code and the Drive appdata scope. login then either reports a cached
 * account at once or launches the sign-in screen, whose result the host activity must forward to
 * onActivityResult. Login results carry code 0 for success, 1 for cancel and 2 for failure, and
 * sign-out reports code 0 on its own event. onDestroy drops the client, so the next login rebuilds
 * it.
 */
package com.valdanix.google.login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;

import com.lorvetor.jsbridge.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

@Keep
public class GoogleLoginWrapper {

    /**
     * Ties the sign-in launch to its result; onActivityResult ignores every other request code, so
     * this value must differ from other codes the same activity uses.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Created lazily by login and cleared by onDestroy; while it is null, logOut does nothing and
     * sends no event.
     */
    private static GoogleSignInClient sGoogleSignInClient;

    /**
     * Called from the sign-out completion listener to send the sign-out event.
     */
    static void notifyLogOut() {
        callBackLogOut();
    }

    /**
     * Code 1 on the login event marks a user cancel and carries no other fields.
     */
    private static void callBackCancel() {
        JsApi.callBackEvent("GoogleLoginEvent.OnLoginResponse", Json
                .newObject()
                .put("code", 1)
                .build()
        );
    }

    /**
     * A null message becomes an empty string, so JavaScript always receives err_msg as a string.
     */
    private static void callBackFailed(String message) {
        JsApi.callBackEvent("GoogleLoginEvent.OnLoginResponse", Json
                .newObject()
                .put("code", 2)
                .put("err_msg", message == null ? "" : message)
                .build()
        );
    }

    private static void callBackLogOut() {
        JsApi.callBackEvent("GoogleLoginEvent.OnSignOutResponse", Json
                .newObject()
                .put("code", 0)
                .build()
        );
    }

    private static void callBackSuccess(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        String userId = account.getId();
        String userName = account.getDisplayName();
        String userEmail = account.getEmail();
        String authCode = account.getServerAuthCode();

        Uri userIcon = account.getPhotoUrl();
        String userIconStr = "";
        if (userIcon != null) {
            try {
                String userIconScheme = userIcon.getScheme();
                if (userIconScheme != null && !TextUtils.isEmpty(userIconScheme)
                        && userIconScheme.startsWith("http")) {
                    userIconStr = userIcon.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callBackSuccess(idToken, authCode, userId, userName, userIconStr, userEmail);
    }

    private static void callBackSuccess(
            String idToken, String authCode, String userId,
            String userName, String userIcon, String userEmail
    ) {
        // Every null field is replaced by "", so all six keys are always present alongside code 0.
        JsApi.callBackEvent("GoogleLoginEvent.OnLoginResponse", Json
                .newObject()
                .put("code", 0)
                .put("id_token", idToken == null ? "" : idToken)
                .put("auth_code", authCode == null ? "" : authCode)
                .put("user_id", userId == null ? "" : userId)
                .put("user_name", userName == null ? "" : userName)
                .put("user_icon", userIcon == null ? "" : userIcon)
                .put("user_email", userEmail == null ? "" : userEmail)
                .build()
        );
    }

    @Keep
    public static void logOut() {
        // If login never ran, or onDestroy cleared the client, no sign-out happens and JavaScript
        // gets no reply.
        if (sGoogleSignInClient != null) {
            // onComplete does not inspect the task, so the sign-out event is sent whether sign-out
            // succeeded or failed; the listener is bound to the activity's lifecycle.
            sGoogleSignInClient.signOut().addOnCompleteListener(BaseActivity.Instance, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    GoogleLoginWrapper.notifyLogOut();
                }
            });
        }
    }

    @Keep
    public static void login() {
        // The options are built only on the first call; later calls reuse the same client.
        if (sGoogleSignInClient == null) {
            // The same server client id from resources is used for both the ID token and the
            // server auth code requests.
            String clientId = BaseActivity.Instance.getString(R.string.server_client_id);
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(clientId)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                    .requestServerAuthCode(clientId)
                    .build();
            sGoogleSignInClient = GoogleSignIn.getClient(BaseActivity.Instance, gso);
        }

        // A previously signed-in account is reported at once, with no UI, before login returns.
        GoogleSignInAccount lastSignInAccount = GoogleSignIn.getLastSignedInAccount(BaseActivity.Instance);
        if (lastSignInAccount != null) {
            callBackSuccess(lastSignInAccount);
        } else {
            Intent signInIntent = sGoogleSignInClient.getSignInIntent();
            // The outcome arrives through the host activity's onActivityResult, which must call
            // this class's onActivityResult.
            BaseActivity.Instance.startActivityForResult(signInIntent, REQUEST_CODE);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // resultCode is not consulted; the status is read from the returned intent.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in did not succeed, which routes control
                // to the catch below.
                GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                if (signInAccount != null) {
                    callBackSuccess(signInAccount);
                } else {
                    callBackFailed("account null");
                }
            } catch (ApiException e) {
                // A sign-in screen dismissed without an account is a cancel, not a failure.
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    callBackCancel();
                } else {
                    callBackFailed(e.getMessage());
                }
            }
        }
    }

    public static void onDestroy() {
        sGoogleSignInClient = null;
    }
}
