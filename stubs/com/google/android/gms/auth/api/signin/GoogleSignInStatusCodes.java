// Stand-in for Google sign-in's status codes (the sign-in service is not here): the code of a
// sign-in screen left without an account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
