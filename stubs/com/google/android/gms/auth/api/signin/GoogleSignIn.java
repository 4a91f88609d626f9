// Stand-in for Google sign-in (the sign-in service is not here): the account is the one the
// sign-in screen returned in its result's extras, remembered in the app's preferences until sign
// out; a result without an account fails with the status the screen gave (cancelled by default).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /**
     * Only these six fields are stored and restored, whereas a real account also carries given and
     * family names and granted scopes.
     */
    private static final String[] FIELDS = {"id_token", "id", "display_name", "email", "server_auth_code", "photo_url"};

    private GoogleSignIn() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("id")) {
            return null;
        }
        Bundle fields = new Bundle();
        for (String field : FIELDS) {
            fields.putString(field, prefs.getString(field, null));
        }
        return new GoogleSignInAccount(fields);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null || extras.getString("id") == null) {
            int status = extras == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : extras.getInt("status_code", GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            String message = extras == null ? null : extras.getString("status_message");
            return Tasks.forException(new ApiException(new Status(status, message != null ? message : "sign in cancelled")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(extras);
        SharedPreferences.Editor editor = prefs(android.app.ActivityThread.currentApplication()).edit();
        for (String field : FIELDS) {
            editor.putString(field, extras.getString(field));
        }
        editor.commit();
        return Tasks.forResult(account);
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }
}
