// Stand-in for the analytics backend's app object (the backend is not here): one default app a
// process, whose data-collection switch publishes a j6.a_2 event when it changes.
package j6;

import android.content.Context;

public final class d_2 {
    private static d_2 instance;
    private final s6.d_2 publisher = new s6.d_2();
    private boolean dataCollectionEnabled = true;

    private d_2() {
    }

    public static synchronized d_2 getInstance(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public s6.d_2 getPublisher() {
        return publisher;
    }

    /** Whether this is the default app. */
    public boolean t() {
        return true;
    }

    /** Whether data collection is on by default. */
    public synchronized boolean s() {
        return dataCollectionEnabled;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        synchronized (this) {
            dataCollectionEnabled = enabled;
        }
        publisher.publish(new s6.a_2<>(a_2.class, new a_2(enabled)));
    }
}
