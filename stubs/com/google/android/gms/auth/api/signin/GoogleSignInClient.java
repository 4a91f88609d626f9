// Stand-in for Google sign-in's client (the sign-in service is not here): the sign-in screen's
// intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("request_email", options.requestEmail);
        intent.putExtra("id_token_client_id", options.idTokenClientId);
        intent.putExtra("server_auth_code_client_id", options.serverAuthCodeClientId);
        intent.putExtra("scope_count", options.scopes.size());
        return intent;
    }

    /** Signs out: the remembered account is forgotten. */
    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
