/*
 * Keeps the application as a static context and posts the resident notification through the
 * manager when the process starts. The tests rely on this for their first notification.
 */
package com.bralerix.plugin.manager;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // getInstance(this) runs here before activities and services call the no-argument
        // getInstance.
        ResidentNotificationManager.getInstance(this).updateNotification(this);
    }
}
