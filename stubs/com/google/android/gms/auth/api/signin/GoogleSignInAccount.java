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

    public String getIdToken() {
        return fields.getString("id_token");
    }

    public String getId() {
        return fields.getString("id");
    }

    public String getDisplayName() {
        return fields.getString("display_name");
    }

    public String getEmail() {
        return fields.getString("email");
    }

    public String getServerAuthCode() {
        return fields.getString("server_auth_code");
    }

    /** The photo url, or null. */
    public Uri getPhotoUrl() {
        String url = fields.getString("photo_url");
        return url == null ? null : Uri.parse(url);
    }
}
