// Stand-in for the Facebook SDK's Graph requests (the Graph server is not here): the "me" request
// answers, on the main thread, with the user the login screen returned for that token; any other
// token gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    private static final Map<String, JSONObject> users = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Keeps the user that a token stands for, as the login screen returned it. */
    public static synchronized void putUser(String token, JSONObject user) {
        users.put(token, user);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        JSONObject user;
        synchronized (GraphRequest.class) {
            user = accessToken == null ? null : users.get(accessToken.getToken());
        }
        if (user == null || accessToken.isExpired()) {
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
            return;
        }
        JSONObject answer = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                if (user.has(field)) {
                    answer.put(field, user.get(field));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(answer, new GraphResponse(null));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
