/*
 * Keeps the application context in a static field set in onCreate; getAppContext returns null
 * before that runs.
 */
package net.lormelix.libs;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
