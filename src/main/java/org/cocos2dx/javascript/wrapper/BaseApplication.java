package org.cocos2dx.javascript.wrapper;

import android.app.Application;

import app.anr.AnrMonitor;
import app.core.AppContext;
import billing.GoogleBilling;

/**
 * The app's Application: keeps itself in Instance, hands its context to AppContext and to billing,
 * and starts the not-responding monitor.
 */
public class BaseApplication extends Application {
    public static BaseApplication Instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        AppContext.init(this);
        GoogleBilling.getInstance().setApplication(this);
        AnrMonitor.start();
    }
}
