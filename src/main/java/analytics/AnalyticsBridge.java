package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;
import com.google.firebase.analytics.connector.internal.b_2;

import j6.d_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import q4.q_2;

public class AnalyticsBridge implements Analytics {
    private static volatile Analytics sInstance;
    final j5.a_2 measurement;
    final Map listeners;

    AnalyticsBridge(j5.a_2 measurementManager) {
        q_2.j(measurementManager);
        this.measurement = measurementManager;
        this.listeners = new ConcurrentHashMap<>();
    }

    public static Analytics getInstance(d_2 defaultFirebaseApp, Context context, s6.d_2 publisher) {
        q_2.j(defaultFirebaseApp);
        q_2.j(context);
        q_2.j(publisher);
        q_2.j(context.getApplicationContext());
        if (sInstance == null) {
            synchronized (AnalyticsBridge.class) {
                if (sInstance == null) {
                    Bundle options = new Bundle(1);
                    if (defaultFirebaseApp.t()) {
                        publisher.a(j6.a_2.class, Runnable::run, event -> {
                            boolean enabled = ((j6.a_2) event.a()).a;
                            synchronized (AnalyticsBridge.class) {
                                ((AnalyticsBridge) q_2.j(sInstance)).measurement.c(enabled);
                            }
                        });
                        options.putBoolean("dataCollectionDefaultEnabled", defaultFirebaseApp.s());
                    }
                    sInstance = new AnalyticsBridge(t2_2.r(context, null, null, null, options).o());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        Bundle eventParams = params == null ? new Bundle() : params;
        if (!b_2.d(origin)) {
            return;
        } else if (!b_2.c(name, eventParams)) {
            return;
        } else if (!b_2.b(origin, name, eventParams)) {
            return;
        }
        b_2.a(origin, name, eventParams);
        this.measurement.a(origin, name, eventParams);
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!b_2.d(origin)) {
            return;
        }
        else if (!b_2.e(origin, name)) {
            return;
        }
        this.measurement.b(origin, name, value);
    }
}
