package co.vallemex.neioo.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells when the app comes to the foreground (its first started activity) and when it goes to the
 * background (its last started activity stops). Activities started before registration are not
 * known, so the stop of one of them counts only when no known activity is left started.
 */
public abstract class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Set<Activity> started = new HashSet<Activity>();

    public abstract void onForeground();

    public abstract void onBackground();

    @Override
    public void onActivityStarted(Activity activity) {
        if (started.add(activity) && started.size() == 1) {
            onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty()) {
            onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
