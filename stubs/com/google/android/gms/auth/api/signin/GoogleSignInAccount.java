// Stand-in for Google sign-in's account (the sign-in service is not here): the fields the sign-in
// screen returned in its result's extras.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public final class GoogleSignInAccount {
    final Bundle fields;

    GoogleSignInAccount(Bundle fields) {
        this.fields = new Bundle(fields);
    }

    /** The id token. */
    public String B() {
        return fields.getString("id_token");
    }

    /** The account id. */
    public String A() {
        return fields.getString("id");
    }

    /** The display name. */
    public String w() {
        return fields.getString("display_name");
    }

    /** The email. */
    public String x() {
        return fields.getString("email");
    }

    /** The server auth code. */
    public String E() {
        return fields.getString("server_auth_code");
    }

    /** The photo url, or null. */
    public Uri C() {
        String url = fields.getString("photo_url");
        return url == null ? null : Uri.parse(url);
    }
}
