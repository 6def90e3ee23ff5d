package net.renroria.Okey;

import android.app.Application;

/**
 * Counts the app's resumed activities, so a message can be shown only while the app is in front.
 */
public class OkeyApplication extends Application {
    private static int visibleActivities = 0;

    public static synchronized void activityBecameVisible() {
        visibleActivities++;
    }

    public static synchronized void activityBecameInvisible() {
        if (visibleActivities > 0) {
            visibleActivities--;
        }
    }

    public static synchronized boolean isAppVisible() {
        return visibleActivities > 0;
    }
}
