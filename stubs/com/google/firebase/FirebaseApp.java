// Stand-in for the analytics backend's app object (the backend is not here): one default app a
// process, whose data-collection switch publishes a DataCollectionDefaultChange when it changes.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.events.Event;
import com.google.firebase.events.Subscriber;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Subscriber subscriber = new Subscriber();
    private boolean dataCollectionEnabled = true;

    private FirebaseApp() {
    }

    /** The default app, made on the first call. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    /** The app's component of that type: here only its Subscriber. */
    public <T> T get(Class<T> type) {
        return type.cast(type == Subscriber.class ? subscriber : null);
    }

    public boolean isDefaultApp() {
        return true;
    }

    public synchronized boolean isDataCollectionDefaultEnabled() {
        return dataCollectionEnabled;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        synchronized (this) {
            dataCollectionEnabled = enabled;
        }
        subscriber.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(enabled)));
    }
}
