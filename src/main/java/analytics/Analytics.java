package analytics;

import android.content.Context;
import android.os.Bundle;

import app.core.AppContext;
import bundle.BundleUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

/**
 * The analytics connector: events and user properties from an origin. The statics are the app's
 * own events, sent from origin "app" through AnalyticsBridge.
 */
public interface Analytics {
    String ORIGIN_APP = "app";

    void logEvent(String origin, String name, Bundle params);

    void setUserProperty(String origin, String name, Object value);

    static Analytics get() {
        Context context = AppContext.getApplicationContext();
        FirebaseApp app = FirebaseApp.initializeApp(context);
        return AnalyticsBridge.getInstance(app, context, app.get(Subscriber.class));
    }

    static void logEvent(String event) {
        get().logEvent(ORIGIN_APP, event, new Bundle());
    }

    static void logEvent(String event, String data) {
        get().logEvent(ORIGIN_APP, event, BundleUtils.toBundle(data));
    }

    static void logEvent(String event, Bundle data) {
        get().logEvent(ORIGIN_APP, event, data);
    }
}
