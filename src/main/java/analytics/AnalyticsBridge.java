/*
 * Passes analytics events and user properties from named origins to an AppMeasurementSdk, dropping
 * anything ConnectorRules rejects. One shared instance is created lazily in getInstance under
 * double-checked locking. For the default FirebaseApp, creation also subscribes to data-collection
 * default changes and passes each new setting to that instance's measurement SDK.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.ConnectorRules;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsBridge implements Analytics {
    /**
     * Volatile so that the unlocked null check in getInstance sees an instance only after it is
     * fully built.
     */
    private static volatile Analytics sInstance;
    final AppMeasurementSdk measurement;
    final Map listeners;

    AnalyticsBridge(AppMeasurementSdk measurementManager) {
        Preconditions.checkNotNull(measurementManager);
        this.measurement = measurementManager;
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Only the first successful call's arguments matter. Later calls return the existing instance
     * and ignore the app, context and subscriber they are given, apart from the null checks.
     */
    public static Analytics getInstance(FirebaseApp defaultFirebaseApp, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(defaultFirebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (sInstance == null) {
            synchronized (AnalyticsBridge.class) {
                if (sInstance == null) {
                    Bundle options = new Bundle(1);
                    if (defaultFirebaseApp.isDefaultApp()) {
                        // Runnable::run delivers each change on the publishing thread. The handler
                        // takes the same class lock as the creation block, so another thread
                        // cannot read sInstance while it is still being assigned.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = event.getPayload().enabled;
                            synchronized (AnalyticsBridge.class) {
                                ((AnalyticsBridge) Preconditions.checkNotNull(sInstance)).measurement.setMeasurementEnabled(enabled);
                            }
                        });
                        // Non-default apps get an empty options bundle, so the SDK is created
                        // without this flag.
                        options.putBoolean("dataCollectionDefaultEnabled", defaultFirebaseApp.isDataCollectionDefaultEnabled());
                    }
                    sInstance = new AnalyticsBridge(AppMeasurementSdk.getInstance(context, null, null, null, options));
                }
            }
        }
        return sInstance;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params bundle becomes an empty one, so the rule checks and the SDK never see
        // null.
        Bundle eventParams = params == null ? new Bundle() : params;
        // The checks run in order: origin, then event, then event for that origin. The first
        // failure drops the event silently.
        if (!ConnectorRules.isOriginAllowed(origin)) {
            return;
        } else if (!ConnectorRules.isEventAllowed(name, eventParams)) {
            return;
        } else if (!ConnectorRules.isEventAllowedFrom(origin, name, eventParams)) {
            return;
        }
        // prepareParams gets the same bundle that is then logged, so any changes it makes are what
        // the SDK receives.
        ConnectorRules.prepareParams(origin, name, eventParams);
        this.measurement.logEvent(origin, name, eventParams);
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // A rejected origin or a disallowed property for that origin drops the call silently.
        if (!ConnectorRules.isOriginAllowed(origin)) {
            return;
        }
        else if (!ConnectorRules.isUserPropertyAllowed(origin, name)) {
            return;
        }
        this.measurement.setUserProperty(origin, name, value);
    }
}
