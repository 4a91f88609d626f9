// Stand-in for the analytics backend's measurement client (the backend is not here): one a
// process, made with the options of its first call.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import j5.a_2;

public final class t2_2 {
    private static t2_2 instance;
    private final a_2 measurement;

    private t2_2(a_2 measurement) {
        this.measurement = measurement;
    }

    public static synchronized t2_2 r(Context context, String origin, String appId, String appInstanceId, Bundle options) {
        if (instance == null) {
            instance = new t2_2(new a_2(options == null || options.getBoolean("dataCollectionDefaultEnabled", true)));
        }
        return instance;
    }

    /** The measurement service. */
    public a_2 o() {
        return measurement;
    }
}
